/*
 * Command-line entry point that uses picocli to read a JSON report path and an optional output
 * path, then runs one ItepRunner on them.
 */
package de.belsavo.testbench_tools.itep.jsonimporter;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "jsonimporter", mixinStandardHelpOptions = true, version = "1.0",
description = "Converts JSON result to TestBench iTep execution report")
public class Main implements Callable<Integer> {
	@CommandLine.Parameters(index = "0",
			description = "JSON report file or directory."
			)
	public Path report;

	/**
	 * Optional second argument, defaulting to execution-report.zip.
	 */
	@CommandLine.Parameters(index = "1",
			arity = "0..1",
			description = "iTEP Output file or directory. (default: ${DEFAULT-VALUE})",
			defaultValue = "execution-report.zip")
	public Path output;

	@Override
	public Integer call() throws Exception {

		// try-with-resources calls close, ending the session, even when run throws; picocli turns
		// an escaping exception into a nonzero exit code.
		try (ItepRunner runner = new ItepRunner(report, output)) {
			runner.run();
		}

		return 0;
	}

	public static void main(String[] args) {
		// The exit code comes from picocli, and is 0 when call returns normally.
		int exitCode = new CommandLine(new Main()).execute(args);
		System.exit(exitCode);
	}
}
