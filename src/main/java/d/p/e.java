package d.p;

public final class e extends q {

    /**
     * Forwards all five arguments unchanged to o.f and returns its result.
     */
    public static String f(String text, char ch, String other, int mask, Object extra) {
        return o.f(text, ch, other, mask, extra);
    }

}
