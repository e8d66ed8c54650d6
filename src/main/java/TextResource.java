/*
 * Reads a classpath resource fully, decodes it as UTF-8 and splits it into lines, grouping each
 * line under the most recent bracketed header in a Hashtable keyed by section name. getSection
 * then copies a section's lines into a fresh array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// A UTF-8 text file of sections: a line "[name]" opens a section, each line after it is one entry
public final class TextResource {
    public Hashtable entries = new Hashtable();

    public TextResource(String path) throws IOException {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = stream.read()) >= 0) {
            out.write(read);
        }
        stream.close();
        String text = new String(out.toByteArray(), "UTF-8");
        Vector section = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // A final line with no newline runs to the end of the text.
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Drops the carriage return so CRLF files give the same lines as LF files.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // For text "a\n", start becomes 2, equal to the length, so no empty trailing line is
            // added.
            start = end + 1;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new Vector();
                entries.put(line.substring(1, line.length() - 1), section);
            } else if (section != null) {
                section.addElement(line);
            }
        }
    }

    public final String[] getSection(String name) {
        Vector section = (Vector) entries.get(name);
        // An unknown section gives null, not an empty array.
        if (section == null) {
            return null;
        }
        String[] lines = new String[section.size()];
        section.copyInto(lines);
        return lines;
    }
}
