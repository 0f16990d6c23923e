/*
 * Tests IniFile on files in a fresh temp folder: parsing and writing back, missing sections and
 * keys, boolean and path reads, removal, and the two renames with their effect on real names and
 * on the sections of subfolders.
 */
package cyvanex.editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class IniFileTest {
	File dir = Files.createTempDirectory("ini").toFile();

	/**
	 * The explicit constructor lets the field initializer throw the checked exception of
	 * createTempDirectory.
	 */
	IniFileTest() throws Exception {
	}

	@Test
	void fileReadChangedAndWrittenBack() throws Exception {
		File f = new File(dir, "disk.pkg");
		// The fixture has a comment line, tab-indented keys, a key with a space, a value with
		// commas and one with '='; x keeps "a=b" because only the first '=' splits the line.
		Files.writeString(f.toPath(), "; comment\n[docs/en]\n\tread me.txt = t,/src,real.txt\n\tx = a=b\n\n[CD]\nflag = true\n");
		IniFile ini = new IniFile(f.getPath());
		assertArrayEquals(new Object[] { "docs/en", "CD" }, ini.getSectionNames());
		assertArrayEquals(new Object[] { "read me.txt", "x" }, ini.getSectionKeys("docs/en"));
		assertEquals("t,/src,real.txt", ini.getSectionValueAsString("docs/en", "read me.txt"));
		assertEquals("a=b", ini.getSectionValues("docs/en").get("x"));
		ini.addValuePair("CD", "note", "1\n2");
		ini.addSection("Zip", "name", "d.zip");
		ini.writeFile("; head");
		// Written back, the comment line and the indentation are gone, pairs use " = ", each
		// section ends with a blank line, and the line break in note becomes the two characters
		// backslash and n.
		assertEquals("; head\n\n[docs/en]\nread me.txt = t,/src,real.txt\nx = a=b\n\n[CD]\nflag = true\nnote = 1\\n2\n\n"
				+ "[Zip]\nname = d.zip\n\n", Files.readString(f.toPath()));
		// Read again, those two characters stay as they are and do not turn back into a line
		// break.
		assertEquals("1\\n2", new IniFile(f.getPath()).getSectionValueAsString("CD", "note"));
	}

	@Test
	void missingValuesBooleansRenameRemoveAndPaths() {
		IniFile ini = new IniFile(new File(dir, "none.isoe").getPath());
		assertFalse(ini.sectionExists("CDImage"));
		assertNull(ini.getSectionValueAsString("CDImage", "isoName"));
		assertFalse(ini.getSectionValueAsBoolean("CDImage", "autoRun"));
		ini.addSection("CDImage", "autoRun", "true");
		ini.addValuePair("CDImage", "zeroUid", "yes");
		ini.addValuePair("CDImage", "buildDir", "t,a/b\\c");
		assertTrue(ini.getSectionValueAsBoolean("CDImage", "autoRun"));
		// Only "true", in any case, counts; "yes" reads as false.
		assertFalse(ini.getSectionValueAsBoolean("CDImage", "zeroUid"));
		assertEquals("t,a" + File.separator + "b" + File.separator + "c", ini.getSectionValueAsString("CDImage", "buildDir", true));

		ini.renameValuePair("CDImage", null, "x");
		ini.renameSection(null, "x");
		ini.renameValuePair("CDImage", "autoRun", "run");
		// The renamed key keeps its place in the key order.
		assertArrayEquals(new Object[] { "run", "zeroUid", "buildDir" }, ini.getSectionKeys("CDImage"));
		ini.addSection("Zip");
		ini.renameSection("CDImage", "Image");
		assertArrayEquals(new Object[] { "Image", "Zip" }, ini.getSectionNames());
		ini.removeValuePair("Image", "run");
		assertArrayEquals(new Object[] { "zeroUid", "buildDir" }, ini.getSectionKeys("Image"));
		ini.removeSection("Image");
		assertArrayEquals(new Object[] { "Zip" }, ini.getSectionNames());
	}

	@Test
	void renamesKeepTheRealNameAndMoveTheFoldersBelow() {
		IniFile ini = new IniFile(new File(dir, "none.pkg").getPath());
		// a.txt's value has two comma fields, so its rename appends ",a.txt"; b.txt's already has
		// three, so its value stays as it is.
		ini.addSection("docs/en", "a.txt", "t,/src");
		ini.addSection("docs/en", "b.txt", "t,/src,real.txt");
		ini.addSection("docs/en/deep", "c.txt", "t,/src");
		ini.addSection("docsx", "d.txt", "t,/src");
		ini.renameValuePair("docs/en", "a.txt", "alpha.txt");
		ini.renameValuePair("docs/en", "b.txt", "beta.txt");
		assertEquals("t,/src,a.txt t,/src,real.txt", ini.getSectionValueAsString("docs/en", "alpha.txt") + " "
				+ ini.getSectionValueAsString("docs/en", "beta.txt"));
		// docsx starts with "docs" but not with "docs/", so it keeps its name while docs/en/deep
		// follows its parent.
		ini.renameSection("docs", "doc");
		assertArrayEquals(new Object[] { "doc/en", "doc/en/deep", "docsx" }, ini.getSectionNames());
	}
}
