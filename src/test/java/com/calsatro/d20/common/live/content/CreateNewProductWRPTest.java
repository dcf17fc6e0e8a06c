package com.calsatro.d20.common.live.content;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateNewProductWRPTest {

	@Test
	void refusesIllegalCharacterAfterFolderAndLooseTopLevelFile(@TempDir Path dir) throws Exception {
		// The folder separator is allowed, the '*' behind it is not.
		assertThrows(UserVisibleException.class, () -> CreateNewProductWRP.resolveFileSpecifier(new JTextField("maps/dungeon*1")));

		// A valid category folder with content, next to a stray file at the top level.
		Files.createDirectories(dir.resolve("maps"));
		Files.write(dir.resolve("maps/room.png"), new byte[] { 1 });
		Files.write(dir.resolve("notes.txt"), new byte[] { 1 });
		File folder = dir.toFile();
		assertThrows(UserVisibleException.class, () -> CreateNewProductWRP.validateFolder(folder));
	}
}
