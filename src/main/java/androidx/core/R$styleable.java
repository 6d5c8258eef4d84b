/*
 * Holds named int arrays of attribute identifiers, one per element kind, filled once when the
 * class initializes; the abstract class carries only these constants.
 */
package androidx.core;

public abstract class R$styleable
{
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] FontFamilyProviderFallback;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    
    static {
        // Arrays may share values: 16843173 opens both ColorStateListItem and GradientColorItem,
        // so a value's index is meaningful only within its own array.
        ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968581, 2130968639 };
        FontFamily = new int[] { 2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625 };
        FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968617, 2130968626, 2130968627, 2130968628, 2130968714 };
        // Each entry also appears in FontFamily or FontFamilyFont.
        FontFamilyProviderFallback = new int[] { 2130968624, 2130968625, 2130968627 };
        GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        GradientColorItem = new int[] { 16843173, 16844052 };
    }
}
