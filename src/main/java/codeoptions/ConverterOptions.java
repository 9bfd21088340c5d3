package codeoptions;

/**
 * How a parsed source file is written out: the colours of each token kind and the tab width.
 */
public class ConverterOptions {
    public String keywordColor = "#7F0055";
    public String commentColor = "#3F7F5F";
    public String stringColor = "#2A00FF";
    public String numberColor = "#990000";
    public String plainColor = "#000000";
    public String backgroundColor = "#FFFFFF";
    public int tabSize = 4;

    public static ConverterOptions defaults() {
        return new ConverterOptions();
    }
}
