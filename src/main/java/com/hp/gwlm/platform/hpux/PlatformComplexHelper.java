package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchCommandPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.ComplexId;
import com.hp.gwlm.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovers and retrieves the complex nativeId of the running instance of gwlm. Relies on
 * PlatformData to discover the nativeId of the machine. Note that this implementation strives to be
 * similar to PlatformMachineLpar as well.
 * 
 * 
 */
class PlatformComplexHelper {
	// default number of retries for parstatus
	final static int DFLT_RETRY_COUNT = 3;

	final static int DFLT_RETRY_WAIT = 1000; // in milliseconds

	// looks like a line like "Complex Name : SD31_5"
	// contains one group, the complex name (SD31_5)
	private final static Pattern CMPLX_NAME_PATTERN =
		Pattern.compile("^\\s*Complex Name\\s*: (.*)$", Pattern.MULTILINE);

	// cache the complex name and id since they will never change during gwlm's run-time
	private String cachedComplexNativeId = null;

	private String cachedComplexName = null;

	// is the nativeId built from the name (in the case of cpe's) or vice versa (in the case of
	// qualifying hardware)
	private boolean nativeIdDependsUponName = false; // false: "name depends upon Id"

	// true: "Id depends upon name"
	// note: attempts to use the native id before name, whereas PlatformMachine uses name first
	private static String parstatusPath;

	static private PlatformDataInf platformDataHelper;

	/**
	 * Constructor uses defaults for path and PlatformData
	 */
	public PlatformComplexHelper() {
		PlatformComplexHelper.parstatusPath = "/usr/sbin/parstatus";
		PlatformComplexHelper.platformDataHelper = PlatformData.getInstance();
	}

	/**
	 * This will be called by unit tests, so that it will not need to be run as root and so it can
	 * fake the Complex name without needing a real cpe.
	 * 
	 * @param psPath - path and filename of the fake parstatus executable
	 * @param dataHelper - mocked replacement for PlatformData
	 */
	public PlatformComplexHelper(String psPath, PlatformDataInf dataHelper) {
		PlatformComplexHelper.parstatusPath = psPath;
		PlatformComplexHelper.platformDataHelper = dataHelper;
	}

	/**
	 * returns my complex nativeId (or in very rare cases, my nativeId)
	 * 
	 * @return - empty string on qualifying hp-ux hardware, or example: 7E330+EB43FA5UXX6535CYEB5LDOL
	 *         on an L-Class (a box that is not in a complex)
	 * @throws PlatformException - passing one up from below
	 */
	String getMyComplexNativeId() throws PlatformException {
		String id = null;
		if (cachedComplexNativeId == null || (nativeIdDependsUponName && (cachedComplexName == null))) {
			id = getComplexNativeId();
			cachedComplexNativeId = id;
		} else {
			id = cachedComplexNativeId;
		}
		return id;
	}

	/**
	 * returns my complex node name
	 * 
	 * @return - empty string on qualifying hp-ux hardware, or example: SD31_4 for complex name
	 * @throws PlatformException - passing one up from below
	 */
	String getMyComplexName() throws PlatformException {
		String name = null;
		if (cachedComplexName == null) {
			name = getComplexName(DFLT_RETRY_COUNT, DFLT_RETRY_WAIT);
			cachedComplexName = name;
		} else {
			name = cachedComplexName;
		}
		if (name == null) {
			name = "";
		}
		return name;
	}

	/**
	 * Gets the name of the complex this running gwlm instance is in, if any. Runs parstatus command
	 * to discover it.
	 * 
	 * @param retries - number of times to retry
	 * @param wait - number of milliseconds to wait between retries
	 * @return - If not in a complex, returns an empty string. If discovered, the string that
	 *         parstatus put out for complex name. If running parstatus still fails after all
	 *         retries, returns null
	 * @throws PlatformException - fatal exception where assumptions we've made about the format of
	 *             parstatus are obvious wrong
	 */
	String getComplexName(final int retries, final int wait) throws PlatformException {
		String complexName = "";
		String[] cmd = {parstatusPath, "-X"};
		String psOutput = null;
		int tryAgain = retries;

		do {
			// collect the output of the ps command in a string using complex discover command
			try {
				psOutput = Util.runCmd(cmd);
			} catch (NoSuchCommandPlatformException e) {
				// we are not running in a complex
				// note: we run the same command as PlatformMachineLpar and they detect no complexity
				// from the stderr
				// they examine the string output for 'is not part of a complex'
				// note: did not do that because stderr was empty, and output was null string
				return complexName;
			} catch (PlatformException e) {
				String errorText = e.getLocalizedMessage();
				Log.fine(errorText);
				if (tryAgain > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException f) {}
					--tryAgain;
					continue;
				}
				return null;
			}

			// retrieve complex name from psOutput loosely based on how PlatformMachineLpar does it
			final Matcher m = CMPLX_NAME_PATTERN.matcher(psOutput);
			if (m.find()) {
				complexName = m.group(1);
			} else {
				String errorText = psOutput;
				Log.finest(errorText);
				throw new PlatformException(MessageKey.PARSTATUS_PARSE_OUTPUT,
											new Object[] {"complex name"});
			}

			// if we found a non-null name, return it
			return complexName;
		} while (true);

	}

	/**
	 * this returns either the id of the box or machine or cellular entity id in a complex or poses
	 * as a lower-end box and returns the machine in a machine name
	 * 
	 * @return - example: /N53_3:0x7de8090700f8546c (a cell in a complex) or example:
	 *         7E330+EB43FA5UXX6535CYEB5LDOL on an L-Class (a box that is not in a complex)
	 */
	private String getComplexNativeId() throws PlatformException {
		String componentId;
		try {
			componentId = PlatformComplexHelper.platformDataHelper.getMachineSerial();
		} catch (PlatformException e) {
			componentId = "";
		}
		if (componentId.length() < 4) {
			// then we are not in a complex, returns the machine ident as a CPE Id
			componentId = PlatformComplexHelper.platformDataHelper.getMachineIdent();
			nativeIdDependsUponName = false; // Note: depends upon ident of machine.
			return componentId;
		}
		String cpeName = getMyComplexName();
		nativeIdDependsUponName = true; // Note: depends upon name to set nativeId prefix
		return new ComplexId(cpeName, componentId).getNativeId();
	}

}
