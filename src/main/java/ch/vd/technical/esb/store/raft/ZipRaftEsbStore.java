/*
 * Wraps another EsbStore, zipping content into one entry before storing it and unzipping it on
 * retrieval. Data is buffered either in memory or in a temporary file, in tmpDir or the default
 * temp directory, depending on inMemory. get falls back to the raw bytes when the stored data has
 * no zip entry. When not in memory mode, destroy deletes leftover files carrying the temp prefix;
 * the wrapped store must be injected.
 */
package ch.vd.technical.esb.store.raft;

import ch.vd.technical.esb.store.EsbStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.FileCopyUtils;

public class ZipRaftEsbStore implements EsbStore, DisposableBean {
    
	private static final Logger log = LoggerFactory.getLogger(ZipRaftEsbStore.class);

	/**
	 * The single entry that store writes and that get reads back with getNextEntry.
	 */
	private static final String ZIPENTRY_NAME = "raft-entry";
	private static final String TEMP_FILE_PREFIX = "raft-";
	
	private EsbStore store;
	private String tmpDir;
	/**
	 * Memory mode keeps the whole payload in a byte array; file mode writes it to disk.
	 */
	private boolean inMemory = false;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.vd.technical.esb.store.EsbStore#get(java.lang.String)
	 */
	@Override
	public InputStream get(String reference) throws Exception {
		
		InputStream in = store.get(reference);
		
		if (inMemory){
			// The whole stored content is held in memory before it is unzipped.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			FileCopyUtils.copy(in, bOut);
		    ZipInputStream zIn = new ZipInputStream(new ByteArrayInputStream(bOut.toByteArray()));
		    
		    if(log.isDebugEnabled()){
		    	log.debug("Création d'un buffer en mémoire de taille " + bOut.size());
		    }
		    // No entry means the data is not a zip, so the raw bytes are returned; otherwise zIn
		    // is positioned at the start of the entry's data.
		    if (zIn.getNextEntry() == null){
		    	return new ByteArrayInputStream(bOut.toByteArray());
		    }
		    return zIn;
		} else {
			// Names look like raft-<n>.tmp; a null tmpDir selects the default temp directory.
			File file = File.createTempFile(TEMP_FILE_PREFIX, null, tmpDir== null?null:new File(tmpDir));
			InputStream result = null; 
			try {
				if(log.isDebugEnabled()){
					log.debug("Création du fichier temporaire : " + file.getName());
				}
				FileOutputStream fOut = new FileOutputStream(file);
				FileCopyUtils.copy(in, fOut);
				ZipInputStream zIn = new ZipInputStream(new FileInputStream(file));
				ZipEntry entry = zIn.getNextEntry();
				// Without an entry the zip reader is closed and the file is reopened as plain
				// bytes.
				if (entry == null){
					zIn.close();
					result = new FileInputStream(file);
				} else {
					result = zIn;
				}
			} finally {
				// The file is deleted while result may still have it open; where the platform
				// refuses to delete an open file, it stays behind with the raft- prefix for
				// destroy to remove.
				file.delete();
			}
			return result;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.vd.technical.esb.store.EsbStore#store(java.lang.String,
	 * java.lang.String, java.lang.String, java.io.InputStream)
	 */
	@Override
	public String store(String domain, String context, String application, InputStream in)
			throws Exception {
	
		if (inMemory){
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		    ZipOutputStream zOut = new ZipOutputStream(bOut);
			// The payload always goes into one entry with this fixed name, whatever the domain or
			// application.
			ZipEntry entry = new ZipEntry(ZIPENTRY_NAME);
			zOut.putNextEntry(entry);
			FileCopyUtils.copy(in, zOut);
						
			if(log.isDebugEnabled()){
		    	log.debug("Création d'un buffer en mémoire de taille " + bOut.size());
		    }
			
			return store.store(domain, context, application, new ByteArrayInputStream(bOut.toByteArray()));
		} else {
			File file = File.createTempFile(TEMP_FILE_PREFIX, null, tmpDir== null?null:new File(tmpDir));
			String location = null;
			try {
				FileOutputStream fOut = new FileOutputStream(file);
				ZipOutputStream zOut = new ZipOutputStream(fOut);
				ZipEntry entry = new ZipEntry(ZIPENTRY_NAME);
				zOut.putNextEntry(entry);
				FileCopyUtils.copy(in, zOut);							
				// The wrapped store reads the temporary file and returns the reference; the
				// finally block deletes the file whether this succeeds or throws.
				location = store.store(domain, context, application, new FileInputStream(file));			
			} finally {			
				file.delete();
			}
			return location;
		}
	}

	/**
	 * Setting a directory forces file mode, so calling setInMemory(true) before this still ends in
	 * file mode.
	 */
	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
		this.inMemory = false;
	}

	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		// Memory mode creates no temporary files, so there is nothing to clean.
		if (! inMemory){
			try {
				log.info("Cleaning temporary raft files ...");
				// Matches the directory createTempFile uses when tmpDir is null, so files from
				// every instance sharing it are removed.
				String temporary = this.tmpDir == null ? System.getProperty("java.io.tmpdir") : this.tmpDir;
				final File tmpDir = new File(temporary);
				String[] raftFile = tmpDir.list(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(TEMP_FILE_PREFIX);
					}
				});
				// Any failure here, such as a directory that cannot be listed, is logged as a
				// warning and not rethrown.
				for (String filename : raftFile) {
					new File(tmpDir, filename).delete();
				}
				log.info("Cleaning temporary raft files done.");
			} catch (Exception e) {
				log.warn("Cleaning temporary raft file failed.", e);
			}
		}
	}

	/**
	 * Spring fails startup if no wrapped store is injected.
	 */
	@Required
	public void setStore(EsbStore store) {
		this.store = store;
	}

}
