/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md):
 * the status constants that its calls return.
 */
package de.belsavo.itep;

public enum ItepConstant {
    ITEP_OK,
    ITEP_E_END,
    ITEP_E_INIT,
    ITEP_E_NO_COMMAND,
    ITEP_E_UNKNOWN_VARIABLE,
    ITEP_E_UNKNOWN_PARAMETER,
    ITEP_E_BAD_ARGUMENT,
    ITEP_E_IO
}
