/*
 * Holds three color ints in one process-wide instance: a primary color and a lighter and darker
 * shade. Some code sets them and other code reads them back, and each is 0 until its setter is
 * called.
 */
package com.tellaren.rndradio.singletons;

public class ColorSingleton
{
    private static ColorSingleton instance;

    private int primaryLighterColor;
    private int primaryColor;
    private int primaryDarkerColor;

    private ColorSingleton()
    {

    }

    /**
     * Creates the instance on the first call and returns the same object afterwards, so every
     * reader sees the values last set.
     */
    public static ColorSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new ColorSingleton();
        }

        return instance;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getPrimaryLighterColor() {
        return primaryLighterColor;
    }

    public void setPrimaryLighterColor(int primaryLighterColor) {
        this.primaryLighterColor = primaryLighterColor;
    }

    public int getPrimaryDarkerColor() {
        return primaryDarkerColor;
    }

    public void setPrimaryDarkerColor(int primaryDarkerColor) {
        this.primaryDarkerColor = primaryDarkerColor;
    }
}
