/*
 * Maps animation time to a damped cosine curve that overshoots past 1 and oscillates around it
 * before settling, producing a bounce effect.
 */
package com.jaldalix.onesongaday;

import android.view.animation.Interpolator;

class MyBounceInterpolator implements Interpolator {

    private double mAmplitude = 1;

    private double mFrequency = 10;

    MyBounceInterpolator(double amplitude, double frequency) {

        mAmplitude = amplitude;

        mFrequency = frequency;

    }

    public float getInterpolation(float time) {

        // At time 0 this returns 0; a smaller amplitude damps faster, e.g. amplitude 0.2 leaves a
        // swing of at most e^-5, about 0.007, by time 1.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *

                Math.cos(mFrequency * time) + 1);

    }
}
