/*
 * Names four operation kinds as constants: GET, PUT, DELETE and POST.
 */
package ch.vd.technical.esb;

public enum OperationType {
    GET,
    PUT,
    DELETE,
    POST
}
