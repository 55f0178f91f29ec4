/*
 * ClickableSpan whose onClick is empty, so taps do nothing beyond default link styling.
 */
package rings.uwity.show.util;

import android.text.style.ClickableSpan;
import android.view.View;

class PlainClickableSpan extends ClickableSpan
{
    @Override
    public void onClick(@androidx.annotation.NonNull View widget) {

    }
}
