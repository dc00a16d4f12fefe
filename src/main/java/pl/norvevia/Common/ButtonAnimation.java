/*
 * Fades a view from 30% to full opacity and keeps the end state. By default it waits 150 ms, then
 * fades over 150 ms.
 */
package pl.norvevia.Common;

import android.view.animation.AlphaAnimation;

public class ButtonAnimation extends AlphaAnimation {
    public ButtonAnimation(){
        super(0.3f, 1f);
        this.setDuration(150);
        this.setStartOffset(150);
        this.setFillAfter(true);
    }

    public ButtonAnimation(int Duration, int Offset){
        super(0.3f, 1f);
        this.setDuration(Duration);
        this.setStartOffset(Offset);
        this.setFillAfter(true);
    }


}
