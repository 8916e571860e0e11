/*
 * Builds an HTML walkthrough for solving a·x²+b·x+c=0 and shows it in a scrollable TextView. The
 * coefficients come from the intent extras "a", "b" and "c", and the "precision" preference sets
 * the DecimalFormat pattern used for every number. The text shows the equation, the discriminant
 * and then either two real roots or a pair of complex conjugate roots. Each root appears first as
 * a formula with the values put in, then again in a rounded summary.
 */
package com.fenvotro.quadraticequationsolver

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.abs

class StepsActivity : AppCompatActivity() {

    /**
     * Coefficients read from the intent in onCreate; a missing extra leaves 0.0.
     */
    private var a = 0.0
    private var b = 0.0
    private var c = 0.0

    private lateinit var steps: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var text = ""
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        setContentView(R.layout.activity_steps)
        steps = findViewById(R.id.textSteps)

        // задание формата для чисел на основе preferences
        var precInput = prefs.getString("precision", "2")
        // A missing key gives "2"; a stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        var precision = Integer.parseInt(precInput!!)
        var pattern = "###."
        for(i in 0 until precision) {
            pattern += "#"
        }
        // With precision 2 the pattern is "###.##", so 3.14159 prints as 3.14 and 2.0 prints as 2,
        // with no decimal separator.
        val format = DecimalFormat(pattern)

        a = intent.getDoubleExtra("a", 0.0)
        b = intent.getDoubleExtra("b", 0.0)
        c = intent.getDoubleExtra("c", 0.0)

        var aForm = format.format(a)
        var bForm = format.format(b)
        var cForm = format.format(c)
        // Negative values are wrapped in parentheses so the substituted formulas read 4·(-3)
        // rather than 4·-3.
        if(a < 0) aForm = "(${format.format(a)})"
        if(b < 0) bForm = "(${format.format(b)})"
        if(c < 0) cForm = "(${format.format(c)})"

        // изначальное уравнение в столбик
        text += "<center><u>${getString(R.string.equation)}</u></center><br />" +
                "<center>${aForm}&middot;<i>x</i><sup><small>2</small></sup> + ${bForm}&middot;" +
                "<i>x</i> + ${cForm} = 0</center>"

        // дискриминант
        var find_d = b * b -4 * a * c
        var dForm = format.format(find_d)
        text += "<br /><br /><u><i>${getString(R.string.find_discr)}</i></u>" +
                "<br /><i>D</i> = <i>b</i><sup><small>2</small></sup> - 4&middot;<i>a</i>&middot;<i>c</i> = " +
                "${bForm}<sup><small>2</small></sup> - 4&middot;${aForm}&middot;${cForm} = $dForm"
        text += "<br /><br /><u><i>${getString(R.string.discriminant)}</i></u>" +
                "<br />$dForm"
        // The parentheses are added only after the discriminant is shown on its own, so they
        // appear only inside the root formulas, as √(-16).
        if(find_d < 0) dForm = "(${format.format(find_d)})"

        text += "<br /><br /><u><i>${getString(R.string.find_sol)}</i></u>"

        // The D = 0 case also goes here, giving x1 equal to x2; for a=1, b=-3, c=2, √D=1, so
        // x1=(3-1)/2=1 and x2=(3+1)/2=2.
        if(find_d >= 0) { // если два корня
            val sqrt_d = Math.sqrt(find_d)

            val x1 = (-b - sqrt_d) / (2 * a)
            text += "<br /><i>x</i><sub><small>1</small></sub> = (-<i>b</i> - &radic;<i>D</i>)/2&middot;<i>a</i> = " +
                    "(-$bForm - &radic;$dForm)/(2&middot;$aForm) = "
            text += format.format(x1)

            val x2 = (-b + sqrt_d) / (2 * a)
            text += "<br /><i>x</i><sub><small>2</small></sub> = (-<i>b</i> + &radic;<i>D</i>)/2&middot;<i>a</i> = " +
                    "(-$bForm + &radic;$dForm)/(2&middot;$aForm) = "
            text += format.format(x2)

            // The BigDecimal setScale step rounds half-up before formatting; 0.125 is exact in
            // binary and becomes 0.13, where DecimalFormat's own half-even rounding would give
            // 0.12.
            text += "<br /><br /><u><i>${getString(R.string.roots)}</i></u>" +
                    "<br /><i>x<sub><small>1</small></sub></i> = " +
                    format.format(BigDecimal(x1).setScale(precision, RoundingMode.HALF_UP).toDouble())
            text += "<br /><i>x<sub><small>2</small></sub></i> = " +
                    format.format(BigDecimal(x2).setScale(precision, RoundingMode.HALF_UP).toDouble())
        } else { // если нет реальных корней
            // The real part is -b/2a and the imaginary part is √|D|/2a; for a=1, b=2, c=5, D=-16,
            // so both roots have real part -1 and imaginary part 2.
            var x1r = -b / (2 * a)
            var x1i = Math.sqrt(Math.abs(find_d)) / (2 * a)
            var x2r = -b / (2 * a)
            var x2i = Math.sqrt(Math.abs(find_d)) / (2 * a)

            text += "<br /><br /><u><i>${getString(R.string.dics0)}</i></u>"
            text += "<br /><br /><i>x</i><sub><small>1</small></sub> = (-<i>b</i> - &radic;<i>D</i>)/2&middot;<i>a</i> = " +
                    "(-$bForm - &radic;$dForm)/(2&middot;$aForm) = "

            // x1 = real - i·imag; when a is negative the imaginary part is negative, so the sign
            // is flipped and abs is printed. This keeps the shown sign correct, for example -1 -
            // i·2.
            text += if(x1i >= 0) {
                format.format(BigDecimal(x1r).setScale(precision, RoundingMode.HALF_UP).toDouble()).toString() +" - <i>i</i>&middot;" +
                format.format(abs(BigDecimal(x1i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            } else {
                format.format(BigDecimal(x1r).setScale(precision, RoundingMode.HALF_UP).toDouble()).toString() +" + <i>i</i>&middot;" +
                format.format(abs(BigDecimal(x1i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            }

            text += "<br /><i>x</i><sub><small>2</small></sub> = (-<i>b</i> + &radic;<i>D</i>)/2&middot;<i>a</i> = " +
                    "(-$bForm + &radic;$dForm)/(2&middot;$aForm) = "

            // x2 = real + i·imag, mirroring x1, so the two printed roots are always conjugates of
            // each other.
            text += if(x2i >= 0) {
                format.format(BigDecimal(x2r).setScale(precision, RoundingMode.HALF_UP).toDouble()).toString() +" + <i>i</i>&middot;" +
                        format.format(abs(BigDecimal(x2i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            } else {
                format.format(BigDecimal(x2r).setScale(precision, RoundingMode.HALF_UP).toDouble()).toString() +" - <i>i</i>&middot;" +
                        format.format(abs(BigDecimal(x2i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            }


            text += "<br /><br /><u><i>${getString(R.string.roots)}</i></u>"

             // The summary repeats the same sign choice as the formula lines above, so both places
             // show the same roots.
             if(x1i >= 0) {
                 text += "<br /><i>x<sub><small>1</small></sub></i> = " +
                         format.format(BigDecimal(x1r).setScale(precision, RoundingMode.HALF_UP).toDouble()) +" - " +
                         "<i>i</i>&middot;" +
                         format.format(abs(BigDecimal(x1i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
             } else {
                 text += "<br /><i>x<sub><small>1</small></sub></i> = " +
                         format.format(BigDecimal(x1r).setScale(precision, RoundingMode.HALF_UP).toDouble()) +" + " +
                         "<i>i</i>&middot;" +
                         format.format(abs(BigDecimal(x1i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
             }

            if(x2i >= 0) {
                text += "<br /><i>x<sub><small>2</small></sub></i> = " +
                        format.format(BigDecimal(x2r).setScale(precision, RoundingMode.HALF_UP).toDouble()) +" + " +
                        "<i>i</i>&middot;" +
                        format.format(abs(BigDecimal(x2i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            } else {
                text += "<br /><i>x<sub><small>2</small></sub></i> = " +
                        format.format(BigDecimal(x2r).setScale(precision, RoundingMode.HALF_UP).toDouble()) +" - " +
                        "<i>i</i>&middot;" +
                        format.format(abs(BigDecimal(x2i).setScale(precision, RoundingMode.HALF_UP).toDouble()))
            }
        }

        // Html.fromHtml turns the collected tags into styled text.
        steps.text = Html.fromHtml(text)
        // ScrollingMovementMethod lets the TextView scroll when the steps are longer than the
        // screen.
        steps.movementMethod = ScrollingMovementMethod()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled; only the up arrow triggers a back press.
        if(item.itemId == android.R.id.home) super.onBackPressed()
        return true
    }
}
