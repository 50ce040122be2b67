/*
 * Validates the status codes returned by Itep calls and exposes the workspace held inside an Itep
 * instance. Each checked overload returns its argument unchanged when the status is ITEP_OK and
 * otherwise throws ItepErrorException carrying that status, so a call can be wrapped inline and
 * its result used directly. The reflective workspace lookup turns lookup or access failures into
 * the same exception type.
 */
package de.belsavo.testbench_tools.itep.utils;

import de.belsavo.itep.Itep;
import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.extern.ItepWorkSpace;
import de.belsavo.itep.result.GetAdvancedContentResult;
import de.belsavo.itep.result.GetListEntryResult;
import de.belsavo.itep.result.GetListLengthResult;
import de.belsavo.itep.result.GetNextCommandResult;
import de.belsavo.itep.result.GetParameterResult;
import de.belsavo.itep.result.GetVariableResult;
import de.belsavo.testbench_tools.itep.exceptions.ItepErrorException;

import java.lang.reflect.Field;

public final class ItepUtils {

	private ItepUtils() {
	}

	public static GetNextCommandResult checked(
			final GetNextCommandResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		// Only this overload also lets ITEP_E_END through, so a command-reading loop can detect
		// the end itself instead of catching an exception.
		if (result.getResult() == ItepConstant.ITEP_E_END)
			return result;
		throw new ItepErrorException(result.getResult());
	}
	public static GetVariableResult checked(
			final GetVariableResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result.getResult());
	}

	public static GetParameterResult checked(
			final GetParameterResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result.getResult());
	}

	public static GetListLengthResult checked(
			final GetListLengthResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result.getResult());
	}
	public static GetListEntryResult checked(
			final GetListEntryResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result.getResult());
	}

	public static ItepConstant checked(final ItepConstant result) {
		if (result == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result);
	}

	public static GetAdvancedContentResult checked(final GetAdvancedContentResult result) {
		if (result.getResult() == ItepConstant.ITEP_OK)
			return result;
		throw new ItepErrorException(result.getResult());

	}

	// Reads the private "workspace" field of the Itep instance via reflection.
	public static ItepWorkSpace getWorkSpace(final Itep itep) {
		try {
			Field field = itep.getClass().getDeclaredField("workspace");
			// Required because the field is private; a refusal here surfaces as SecurityException,
			// caught below.
			field.setAccessible(true);
			// The cast is outside the caught types, so a field holding another type escapes as
			// ClassCastException.
			return (ItepWorkSpace) field.get(itep);
		} catch (IllegalAccessException | NoSuchFieldException
				| SecurityException e) {
			throw new ItepErrorException(e.getMessage(), e);
		}
	}
}
