package com.soldarix.bluelogg.extended;

import android.text.InputFilter;
import android.text.Spanned;

//---------------------------------------------------------------------------------------------
// Defines a filter to filter only values between 2 numbers from an EditText field.
// You must make the field to accept numbers only!
//---------------------------------------------------------------------------------------------

public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Tests the text as it would be after the edit, with the new characters placed between
            // dstart and dend. With min 1 and max 100, "10" plus "5" gives 105 and is rejected.
            // Deletions are accepted as before. Returning null accepts the edit; "" drops it.
            if (start == end)
                return null;
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

   private boolean isInRange(int a, int b, int c) {
        // min and max may be given in either order; both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
