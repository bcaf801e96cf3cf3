/*
 * Runs a four-function calculator in a floating window, with one button for each character of
 * ROWS. Every button calls press. press builds the number being typed in entry, and on an operator
 * key it folds entry into total using the pending operator. Chained steps are therefore worked
 * strictly left to right, with no precedence.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import unnamed.FloatingWindow;

/**
 * Floating pocket calculator: chained operations are worked left to right as they are keyed.
 */
public class Calculator extends FloatingWindow {
    /**
     * Each character becomes one key, left to right; the last row holds only '=', so that button
     * takes the full width. These operator symbols must match the strings apply compares against.
     */
    private static final String[] ROWS = {"789÷", "456×", "123−", "C0.+", "="};

    private TextView display;
    /**
     * Null until the first operator key follows an entry, and again after clear or a division by
     * zero.
     */
    private BigDecimal total;
    private String operator;
    private String entry = "";

    @Override
    protected View createContent(int id) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        display = new TextView(this);
        display.setGravity(Gravity.END);
        display.setTextSize(28);
        display.setText("0");
        content.addView(display);
        for (String row : ROWS) {
            LinearLayout keys = new LinearLayout(this);
            for (final char key : row.toCharArray()) {
                Button button = new Button(this);
                button.setText(String.valueOf(key));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        press(key);
                    }
                });
                keys.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            }
            content.addView(keys);
        }
        return content;
    }

    private void press(char key) {
        if (Character.isDigit(key)) {
            entry += key;
            display.setText(entry);
        } else if (key == '.') {
            if (!entry.contains(".")) {
                entry = entry.isEmpty() ? "0." : entry + ".";
            }
            display.setText(entry);
        } else if (key == 'C') {
            total = null;
            operator = null;
            entry = "";
            display.setText("0");
        } else {
            // An operator with no new entry only replaces the pending operator, so '+' then '×'
            // leaves × pending.
            if (!entry.isEmpty()) {
                BigDecimal value = new BigDecimal(entry);
                if (operator == null) {
                    total = value;
                } else if (operator.equals("÷") && value.signum() == 0) {
                    // Clears everything first so the next key starts fresh, then overwrites the
                    // '0' that clearing shows.
                    press('C');
                    display.setText("Error");
                    return;
                } else {
                    // Keys 12+3×2= give 12, then 12+3=15 at '×', then 15×2=30 at '=', not 18.
                    total = apply(total, operator, value);
                }
                entry = "";
                // stripTrailingZeros turns 30 into 3E+1, so toPlainString is what shows '30'; a
                // product of 1.0 shows as '1'.
                display.setText(total.stripTrailingZeros().toPlainString());
            }
            // After '=' nothing is pending: a new number typed then becomes the total, while an
            // operator key continues from the shown total, as in 30 then −.5= giving 29.5.
            operator = key == '=' || total == null ? null : String.valueOf(key);
        }
    }

    private static BigDecimal apply(BigDecimal left, String operator, BigDecimal right) {
        switch (operator) {
            case "+":
                return left.add(right, MathContext.DECIMAL64);
            case "−":
                return left.subtract(right, MathContext.DECIMAL64);
            case "×":
                return left.multiply(right, MathContext.DECIMAL64);
            default:
                // Rounding to DECIMAL64's 16 significant digits lets divisions such as 1÷3 end
                // instead of throwing for a non-terminating expansion.
                return left.divide(right, MathContext.DECIMAL64);
        }
    }
}
