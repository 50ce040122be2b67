/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md):
 * the files of one iTEP workspace.
 */
package de.belsavo.itep.extern;

import java.io.File;

public record ItepWorkSpace(File workSpaceDir, File attachmentsDir, File protocolsDir, File xmlReportFile) {
}
