/*
 * Command-line entry point that picocli fills with an input path and an optional output path;
 * call() replays the input through an ItepRunner and writes the report, and main passes the
 * resulting exit code to the process.
 */
package de.belsavo.testbench_tools.itep.jsonexporter;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "jsonexporter", mixinStandardHelpOptions = true, version = "1.0",
description = "Exports an iTEP test run as a JSON report")
public class Main implements Callable<Integer> {
	@CommandLine.Parameters(index = "0",
			description = "Project .zip or MBTResult.xml."
			)
	public Path input;

	@CommandLine.Parameters(index = "1",
			arity = "0..1",
			description = "JSON output file (.zip) or directory. (default: ${DEFAULT-VALUE})",
			defaultValue = "json-report.zip")
	public Path output;

	@Override
	public Integer call() throws Exception {

		// Without a workspace the runner makes a temporary one and removes it on close.
		try (ItepRunner runner = new ItepRunner(input, null)) {
			runner.run();
			runner.writeOutput(output);
		}

		return 0;
	}

	public static void main(String[] args) {
		// execute returns call()'s 0 on success, while a parse error or an exception thrown from
		// call() makes it return a nonzero code instead.
		int exitCode = new CommandLine(new Main()).execute(args);
		System.exit(exitCode);
	}
}
