package com.valvatra;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class PdbtouXed extends Activity {
    private static int letterCount = 0;
    private static int markCount = 53;

    public static void DoSmth(Context context) {
        try {
            ll();
            showMessage(context, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String nextLetterD() {
        letterCount++;
        return "D";
    }

    private static final String nextLetterw() {
        letterCount++;
        return "w";
    }

    private static final String nextLetterm() {
        letterCount++;
        return "m";
    }

    private static final String nextLetterp() {
        letterCount++;
        return "p";
    }

    private static final String nextLetters() {
        letterCount++;
        return "s";
    }

    private static final String nextLetterP() {
        letterCount++;
        return "P";
    }

    private static final String nextLettera() {
        letterCount++;
        return "a";
    }

    public static void ll() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                System.loadLibrary("platinmods");
            }
        }, 0L);
    }

    private static final String nextLetteri() {
        letterCount++;
        return "i";
    }

    private static final String nextLetterc() {
        letterCount++;
        return "c";
    }

    private static final String nextLetterl() {
        letterCount++;
        return "l";
    }

    private static final String nextLettero() {
        letterCount++;
        return "o";
    }

    private static final String nextLettern() {
        letterCount++;
        return "n";
    }

    private static final String nextLettere() {
        letterCount++;
        return "e";
    }

    private static final String nextLetterx() {
        letterCount++;
        return "x";
    }

    private static final String nextLetterd() {
        letterCount++;
        return "d";
    }

    private static final String nextSpace() {
        letterCount++;
        return " ";
    }

    private static final String nextLetterM() {
        markCount++;
        return String.valueOf('M');
    }

    private static final String nextLettert() {
        letterCount++;
        return "t";
    }

    private static final void showMarker(Context context) {
        nextLetterM();
    }

    // Builds the toast text one character at a time.
    private static final void showMessage(Context context, int i) {
        Toast.makeText(context, nextLetterD() + nextLettero() + nextLettern() + nextLettert() + nextSpace() + nextLetterd() + nextLettero() + nextLetterw() + nextLettern() + nextLetterl() + nextLettero() + nextLettera() + nextLetterd() + nextSpace() + nextLetterm() + nextLettero() + nextLetterd() + nextSpace() + nextLettero() + nextLettern() + nextSpace() + nextLettero() + nextLettert() + nextLetterh() + nextLettere() + nextLetterr() + nextSpace() + nextLetters() + nextLetteri() + nextLettert() + nextLettere() + nextSpace() + nextLettere() + nextLetterx() + nextLetterc() + nextLettere() + nextLetterp() + nextLettert() + nextSpace() + nextLetterP() + nextLetterl() + nextLettera() + nextLettert() + nextLetteri() + nextLettern() + nextLetterm() + nextLettero() + nextLetterd() + nextLetters() + nextDot() + nextLetterc() + nextLettero() + nextLetterm(), 1).show();
    }

    private static final String nextLetterh() {
        letterCount++;
        return "h";
    }

    private static final String nextLetterr() {
        letterCount++;
        return "r";
    }

    private static final String nextDot() {
        letterCount++;
        return ".";
    }
}
