/*
 * Holds a letter, the TextView that shows it, and a done flag that starts out false until setDone
 * changes it.
 */
package com.alvetra;

import android.widget.TextView;

public class LetterButton {
    private String letter;
    private TextView textView;
    private boolean done;
    public LetterButton(String letter, TextView textView) {
        this.letter = letter;
        this.textView = textView;
    }
    public TextView getTextView() {
        return textView;
    }
    public boolean isDone() {
        return done;
    }
    public void setLetter(String letter) {
        this.letter = letter;
    }
    public String getLetter() {
        return letter;
    }
    public void setDone(boolean done) {
        this.done = done;
    }
}
