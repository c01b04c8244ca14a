package app.stream;

public class StrBuilder {
    public static StringBuilder of(String s) {
        return new StringBuilder(s == null ? "" : s);
    }
}
