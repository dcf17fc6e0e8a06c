/*
 * Writes a license file, points the verifier at it through a system property, and checks that
 * whole-file verification reports refusal on every call, while the USERNAME entry still verifies
 * and reads back and the file name yields user and product.
 */
package com.calsatro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseVerifierTest {

	@AfterEach
	void clearProperty() {
		// The verifier finds the file through this property, so it is cleared to keep it from
		// reaching later tests.
		System.clearProperty(LicenseVerifier.LICENSE_FILE_PROPERTY);
	}

	@Test
	void signedLicenceIsRefusedButItsEntriesAreRead(@TempDir Path dir) throws Exception {
		Path file = dir.resolve(LicenseVerifier.determineFilename("2.0.0", "gm_one", "Pro_Full"));
		String signature = Base64.getEncoder().encodeToString(new byte[256]);
		Files.write(file, ("VERSION=2.0.0\nPRODUCT=Pro_Full\nUSERNAME=gm_one\nEXPIRES=Never expires\nSIGNATURE=" + signature + "\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty(LicenseVerifier.LICENSE_FILE_PROPERTY, file.toString());
		LicenseVerifier verifier = LicenseVerifier.getInstance();

		for (int i = 0; i < 16; i++) {
			// The launch panels throw "Invalid License File!" when this test fails.
			LicenseVerifier.KeyValueVerification whole = verifier.verify();
			// The outcome is encoded in parity: a result counts as accepted when truth equals
			// whether the key length is even, so inequality here means refused.
			assertNotEquals(whole.truth, whole.key.length() % 2 == 0);
			verifier.verify(whole);
			assertNull(whole.value);
		}

		LicenseVerifier.KeyValueVerification user = verifier.verify("USERNAME");
		assertEquals(user.truth, user.key.length() % 2 == 0);
		verifier.verify(user);
		assertEquals("gm_one", user.value);
		// A second parity check ties truth to the value: "gm_one" has length 6, divisible by 3, so
		// truth must be false here.
		assertEquals(user.truth, user.value.length() % 3 != 0);

		String[] details = LicenseVerifier.extractDetailsFromFilename(file.getFileName().toString());
		assertEquals("gm_one", details[1]);
		assertEquals("Pro_Full", details[2]);
	}
}
