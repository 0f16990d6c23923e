package cyvanex.editors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes an INI style file: lines starting with a semicolon are
 * comments, <code>[section]</code> lines start a section and
 * <code>key = value</code> lines hold the pairs of that section. Sections and
 * keys keep the order of the file.
 */
public class IniFile {
	private String fileName = null;
	private Map<String, ValuePairMap> sections = new LinkedHashMap<String, ValuePairMap>();

	/**
	 * Constructor, loads the file when it exists.
	 * 
	 * @param path
	 *            file to read from and to write to
	 */
	public IniFile(String path) {
		fileName = path;
		File f = new File(path);
		if (!f.exists())
			return;
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			ValuePairMap section = null;
			String line = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = addSection(line.substring(1, line.length() - 1).trim());
					continue;
				}
				// The value is all after the first '=', commas and '=' included.
				int x = line.indexOf('=');
				if (section != null && x > 0)
					section.add(line.substring(0, x).trim(), line.substring(x + 1).trim());
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getFileName() {
		return fileName;
	}

	public boolean sectionExists(String section) {
		return sections.containsKey(section);
	}

	public ValuePairMap addSection(String section) {
		ValuePairMap vpm = sections.get(section);
		if (vpm == null) {
			vpm = new ValuePairMap();
			sections.put(section, vpm);
		}
		return vpm;
	}

	public void addSection(String section, String key, String value) {
		addSection(section).add(key, value);
	}

	public void addValuePair(String section, String key, String value) {
		addSection(section).add(key, value);
	}

	public void removeValuePair(String section, String key) {
		if (sectionExists(section))
			sections.get(section).remove(key);
	}

	public void removeSection(String section) {
		sections.remove(section);
	}

	public ValuePairMap getSectionValues(String section) {
		return sections.get(section);
	}

	public Object[] getSectionNames() {
		return sections.keySet().toArray();
	}

	public Object[] getSectionKeys(Object section) {
		ValuePairMap vpm = sections.get(section);
		if (vpm == null)
			return new Object[0];
		return vpm.values.keySet().toArray();
	}

	/**
	 * @return the value as it stands in the file, or null when the section or
	 *         the key is missing
	 */
	public String getSectionValueAsString(Object section, Object key) {
		ValuePairMap vpm = sections.get(section);
		if (vpm == null)
			return null;
		return vpm.get((String) key);
	}

	/**
	 * @param asPath
	 *            true when the value is used as a file path: every '/' and '\'
	 *            in it is turned into the platform's separator
	 * @return the value, or null when the section or the key is missing
	 */
	public String getSectionValueAsString(Object section, Object key, boolean asPath) {
		String value = getSectionValueAsString(section, key);
		if (value != null && asPath)
			value = value.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		return value;
	}

	/**
	 * @return true when the value is "true", false otherwise or when missing
	 */
	public boolean getSectionValueAsBoolean(String section, String key) {
		return "true".equalsIgnoreCase(getSectionValueAsString(section, key));
	}

	/**
	 * Renames a section and, as each section is a folder path, the sections
	 * below it: renaming docs to doc turns docs/en into doc/en.
	 */
	public void renameSection(String oldName, String newName) {
		if (oldName == null)
			return;
		Map<String, ValuePairMap> renamed = new LinkedHashMap<String, ValuePairMap>();
		for (Map.Entry<String, ValuePairMap> e : sections.entrySet()) {
			String name = e.getKey();
			if (name.equals(oldName) || name.startsWith(oldName + "/"))
				name = newName + name.substring(oldName.length());
			renamed.put(name, e.getValue());
		}
		sections = renamed;
	}

	/**
	 * Renames a key, keeping the old name as the value's third comma field,
	 * the file's real name, when the value has none yet.
	 */
	public void renameValuePair(String section, String oldKey, String newKey) {
		ValuePairMap vpm = sections.get(section);
		if (oldKey == null || vpm == null || vpm.get(oldKey) == null)
			return;
		Map<String, String> renamed = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : vpm.values.entrySet())
			if (e.getKey().equals(oldKey))
				renamed.put(newKey, e.getValue().split(",").length > 2 ? e.getValue() : e.getValue() + "," + oldKey);
			else
				renamed.put(e.getKey(), e.getValue());
		vpm.values = renamed;
	}

	/**
	 * Writes the header, then every section and its pairs, to the file that
	 * was read. A line break in a value is written as a literal \n, so each
	 * pair stays on one line.
	 * 
	 * @param header
	 *            comment lines written at the top of the file
	 * @return false when the file could not be written
	 */
	public boolean writeFile(String header) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			out.write(header + "\n\n");
			for (Map.Entry<String, ValuePairMap> s : sections.entrySet()) {
				out.write("[" + s.getKey() + "]\n");
				for (Map.Entry<String, String> e : s.getValue().values.entrySet())
					out.write(e.getKey() + " = " + e.getValue().replaceAll("\r?\n", "\\\\n") + "\n");
				out.write("\n");
			}
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
