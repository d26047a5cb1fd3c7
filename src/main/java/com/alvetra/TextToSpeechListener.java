/*
 * Callback contract that receives a string of text to be spoken.
 */
package com.alvetra;

public interface TextToSpeechListener {
    void speak(String text);
}
