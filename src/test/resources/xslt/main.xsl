<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="xslt/included.xsl"/>
	<xsl:template match="/">
		<out><xsl:call-template name="greeting"/></out>
	</xsl:template>
</xsl:stylesheet>
