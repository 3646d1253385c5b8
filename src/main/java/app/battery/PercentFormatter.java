package app.battery;

import f.a_2;
import g.j_2;
import h.e_2;

public final class PercentFormatter extends e_2 {
    @Override
    public String a(float value, a_2 axis) {
        boolean outOfRange;
        int percent = (int) value;
        // Labels only 0 to 100 inclusive, after truncation, so 99.9 shows as 99%. Anything else
        // gets an empty label.
        rangeCheck:
        {
            if (0 <= percent) {
                outOfRange = false;
                if (101 > percent) {
                    break rangeCheck;
                }
            }

            outOfRange = true;
        }

        String result;
        if (outOfRange) {
            result = "";
        } else {
            result = percent + "%";
        }

        return result;
    }

    @Override
    public String e(j_2 entry) {
        // A null entry yields the text "null%", not an empty label.
        return (entry == null ? null : Integer.valueOf((int) entry.c())) + "%";
    }
}
