/*
 * Maps tool and option selections to slider rows, turns slider positions into stored layer and
 * effect fields, and turns those fields back into slider positions, display text and on-screen
 * handles. Static range and value pairs are shared by the computing, formatting and building
 * methods. percentCeil turns a value into a whole-percent offset, scaleSum stores slider plus
 * offset scaled by the range, and percentDiff reads a stored field back into slider units.
 * computeDisplayValue, formatToolText and buildToolItems lay out the option's fields first and the
 * field kind's fields after them, so a field index passes through the option part before the kind
 * part. formatValueText, buildGroupItems and defaultPercent do the same for the six Transform
 * rows, while the copy and draw methods move geometry between stacks or into a TransformView.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ItemInfo;
import jp.eltabex.android.board2.ItemSet;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.util.MathUtils;

/**
 * Compute display values, format UI strings, sync LayerStack fields,
 * and draw shapes for tool option/field selection.
 */
public final class ToolValues {

    // ========== scale defaults ==========
    public static float getScaleMain() {
		return ToolValues.scaleMain;
	}
	/**
	 * These static accessors read and write the shared range and value fields. A setter affects
	 * every later call of the computing, formatting and building methods, because each of them
	 * reads the fields afresh. For example, changing a range between buildToolItems and
	 * formatToolText changes how the same slider position is stored.
	 */
	public static float getScaleInner() {
		return ToolValues.scaleInner;
	}
	public static void setScaleInner(float scaleInner) {
		ToolValues.scaleInner = scaleInner;
	}
	public static float getScaleOuter() {
		return ToolValues.scaleOuter;
	}
	public static void setScaleOuter(float scaleOuter) {
		ToolValues.scaleOuter = scaleOuter;
	}
	/**
	 * Paired with contrastRange. percentCeil of this pair gives the contrast offset, which is 0
	 * for the default of 0.
	 */
	private static float contrastValue = 0;
	public static float getStrengthRange() {
		return ToolValues.strengthRange;
	}
	public static void setStrengthRange(float strengthRange) {
		ToolValues.strengthRange = strengthRange;
	}
	public static float getSoftnessRange() {
		return ToolValues.softnessRange;
	}
	public static void setSoftnessRange(float softnessRange) {
		ToolValues.softnessRange = softnessRange;
	}
	public static float getContrastRange() {
		return ToolValues.contrastRange;
	}
	public static void setContrastRange(float contrastRange) {
		ToolValues.contrastRange = contrastRange;
	}
	public static float getRotationRange() {
		return ToolValues.rotationRange;
	}
	public static void setRotationRange(float rotationRange) {
		ToolValues.rotationRange = rotationRange;
	}
	public static float getAngle() {
		return ToolValues.angle;
	}
	public static void setAngle(float angle) {
		ToolValues.angle = angle;
	}
	public static float getTiltRange() {
		return ToolValues.tiltRange;
	}
	public static void setTiltRange(float tiltRange) {
		ToolValues.tiltRange = tiltRange;
	}
	public static float getShearRange() {
		return ToolValues.shearRange;
	}
	public static float getHorizontalRange() {
		return ToolValues.horizontalRange;
	}
	public static void setHorizontalRange(float horizontalRange) {
		ToolValues.horizontalRange = horizontalRange;
	}
	public static void setHorizontalValue(float horizontalValue) {
		ToolValues.horizontalValue = horizontalValue;
	}
	public static float getVerticalRange() {
		return ToolValues.verticalRange;
	}
	public static void setShearRange(float shearRange) {
		ToolValues.shearRange = shearRange;
	}
	public static float getSizeRange() {
		return ToolValues.sizeRange;
	}
	public static void setSizeRange(float sizeRange) {
		ToolValues.sizeRange = sizeRange;
	}
	public static void setVerticalRange(float verticalRange) {
		ToolValues.verticalRange = verticalRange;
	}
	public static float getSizeRange2() {
		return ToolValues.sizeRange2;
	}
	public static void setSizeRange2(float sizeRange2) {
		ToolValues.sizeRange2 = sizeRange2;
	}
	public static void setVerticalValue(float verticalValue) {
		ToolValues.verticalValue = verticalValue;
	}
	public static float getSizeRange3() {
		return ToolValues.sizeRange3;
	}
	public static void setSizeValue2(float sizeValue2) {
		ToolValues.sizeValue2 = sizeValue2;
	}
	public static void setSizeRange3(float sizeRange3) {
		ToolValues.sizeRange3 = sizeRange3;
	}
	public static void setSizeValue3(float sizeValue3) {
		ToolValues.sizeValue3 = sizeValue3;
	}
	public static float getDensityRange() {
		return ToolValues.densityRange;
	}
	public static void setSizeValue(float sizeValue) {
		ToolValues.sizeValue = sizeValue;
	}
	public static void setScaleMain(float scaleMain) {
		ToolValues.scaleMain = scaleMain;
	}
	/**
	 * Each value below is paired with the range of the same name, and percentCeil(value, range) is
	 * the offset that the sliders start from. With a value of 0 the offset is 0, and the slider
	 * covers the whole range.
	 */
	private static float strengthValue = 0;
	private static float softnessValue = 0;
	private static float verticalRange = 1;
    private static float verticalValue = 0;
    private static float sizeRange = 1;
	private static float sizeValue = 0;
    private static float sizeRange2 = 1;
	private static float sizeValue2 = 0.1f;
	private static float sizeRange3 = 1;
	private static float sizeValue3 = 0.1f;
    /**
     * Default density pair: percentCeil(0.25, 2.4) is ceil(10.41...) = 11. So the density slider
     * tops out at 100 - 11 = 89, and the shown percent is slider + 11.
     */
    private static float densityRange = 2.4f;
	private static float densityValue = 0.25f;
	/**
	 * Scale factors, starting at 1, reached only through their own getters and setters.
	 */
	private static float scaleMain = 1;
    private static float scaleInner = 1;
    private static float scaleOuter = 1;

    // ========== ranges and values ==========
    private static float strengthRange = 1;
    private static float softnessRange = 1;
    /**
     * The rotation field stores the raw slider value. The slider's top end is rotationRange + 0.5,
     * so with 15 it is 15.5.
     */
    private static float rotationRange = 15;
    /**
     * Half-span of the angle slider. formatToolText subtracts it from the slider and
     * buildToolItems adds it back, so 45 gives a slider from 0 to 90.5 centred on 0°.
     */
    private static float angle = 45;
    private static float angleValue = 0;
    private static float horizontalRange = 1;
    private static float horizontalValue = 0;

    private static float shearRange = 1;
    private static float shearValue = 0;

    private static float contrastRange = 1;

    private static float rotationValue = 0;

	private static float tiltRange = 1;
	private static float tiltValue = 0;

    // ========== scale holders ==========
    float ratioA = 1;
    float ratioB = 1;
    float ratioC = 1;
    float ratioD = 1;
    float ratioE = 1;
    float ratioF = 1;
    float ratioG = 1;

    // ========== computeDisplayValue ==========
    /**
     * Compute the display value for a tool field.
     *
     * @param toolState       the tool shapes and effects
     * @param tool            tool type constant
     * @param option          option index within the tool, or -1
     * @param extra           field index, counted from the option's first field
     * @return computed display value
     */
    public static float computeDisplayValue(LayerStack toolState, int tool, int option, int extra) {
    	// Stays 0 when the field index matches neither an option field nor a kind field.
    	float result = 0;  // value for the option's own fields

        // ========== sub-tool (option) handling ==========
        // the option owns the first fields; extra is shifted past them
        if (option >= 0) {
            // Each option owns one, two or three leading fields: options 0, 1 and 3–7 own two,
            // option 2 owns one and option 8 owns three. These counts match isValidOption. After
            // the shift a negative extra means the field was an option field. Every kind case then
            // breaks on it, and the option's value is returned. Example: option 8 with extra 4
            // gives extra 1, which is the kind's second field.
            switch (option) {
                case 0:
                    if (0 == extra || 1 == extra) result = 100f;
                    extra -= 2;
                    break;

                case 1:
                    if (0 == extra || 1 == extra) result = 100f;
                    extra -= 2;
                    break;

                case 2:
                    if (0 == extra) result = 100f;
                    extra -= 1;
                    break;

                case 3:
                    if (0 == extra) result = 100f;
                    else if (1 == extra) result = 80f;
                    extra -= 2;
                    break;

                case 4:
                    if (0 == extra) result = 100f;
                    else if (1 == extra) result = 80f;
                    extra -= 2;
                    break;

                case 5:
                    if (0 == extra) result = 100f;
                    else if (1 == extra) result = 80f;
                    extra -= 2;
                    break;

                case 6:
                    if (0 == extra || 1 == extra) result = 100f;
                    extra -= 2;
                    break;

                case 7:
                    if (0 == extra || 1 == extra) result = 100f;
                    extra -= 2;
                    break;

                case 8:
                    if (0 == extra) result = 100f;
                    else if (1 == extra) result = 80f;
                    else if (2 == extra) result = 10f;
                    // Option 8's third field starts at 10, and three fields are skipped.
                    extra -= 3;
                    break;
            }
        }

        // ========== tool-type dispatch ==========
        int fx = ToolTypes.getFieldKind(tool);

        // The field kind, not the raw tool number, picks the case. So different tools that share a
        // kind also share a layout here and in formatToolText and buildToolItems.
        switch (fx) {

            // ========== tool 0 : strength ==========
            case 0: {
                // Kind 0 has one field, so any other index, including a negative one left by the
                // option part, falls through to result.
                if (extra != 0) break;

                // The offset is subtracted so the returned value is in slider units, which start
                // after the fixed base percentage.
                float strengthOffset = ToolValues.percentCeil(strengthValue, strengthRange);
                return MathUtils.safeDivide(ToolRange.randomShrink(), strengthRange) * 100f - strengthOffset;
            }

            // ========== tool 1 : softness ==========
            case 1: {
                if (extra != 0) break;

                float softnessOffset = ToolValues.percentCeil(softnessValue, softnessRange);
                return percentDiff(ToolRange.randomFall(), softnessRange, softnessOffset);
            }

            // ========== tool 2 : contrast ==========
            case 2: {
                if (extra != 0) break;

            	float contrastOffset = ToolValues.percentCeil(contrastValue, contrastRange);
            	// The 50 moves the value to the middle of the contrast slider, where
            	// formatToolText treats 50 as zero.
            	return 50.0f + percentDiff(ToolRange.randomFull(), contrastRange, contrastOffset);
            }

            // ========== tool 3: rotation ==========
            case 3:
                if (extra != 0) break;
                // Rotation returns ToolRange's starting angle unchanged, with no offset
                // subtracted.
                return ToolRange.initialAngle();

            // ========== tool 4 : angle ==========
            case 4: {
                if (extra != 0) break;
                // Adding angle shifts a signed angle onto the slider, whose centre is angle. The
                // extra 0.5 matches the 0.5 added to the slider's top end in buildToolItems.
                return ToolRange.randomAngle() + (ToolValues.angle + 0.5f);
            }

            // ========== tool 5 : tilt ==========
            case 5: {
                // Tilt and shear have a second field, the direction slider. It starts at 180, the
                // slider position that formatToolText stores as 0°.
                if (extra != 0) {
                    if (extra != 1) break;
                    return 180f;
                }

            	float tiltOffset = ToolValues.percentCeil(tiltValue, tiltRange);
                return MathUtils.safeDivide(ToolRange.randomStart(), tiltRange) * 100f - tiltOffset;
            }

            // ========== tool 6 : shear ==========
            case 6: {
                if (extra != 0) {
                    if (extra != 1) break;
                    return 180f;
                }

            	float sizeOffset = ToolValues.percentCeil(shearValue, shearRange);
                return MathUtils.safeDivide(ToolRange.randomSpawn(), shearRange) * 100f - sizeOffset;
            }

            case 14: {  // 14: horizontal
            	float horizontalOffset = ToolValues.percentCeil(horizontalValue, horizontalRange);

            	// The horizontal and vertical kinds accept field 0 and field 1, one for width and
            	// one for height, and both get the same starting value.
            	if (extra != 0 && extra!= 1) break;

            	return MathUtils.safeDivide(ToolRange.randomGrow(), horizontalRange) * 100f - horizontalOffset;
            }

            case 15: {  // 15: vertical
            	float verticalOffset = ToolValues.percentCeil(verticalValue, verticalRange);

            	if (extra != 0 && extra!= 1) break;

            	return MathUtils.safeDivide(ToolRange.randomSpin(), verticalRange) * 100f - verticalOffset;
            }

            case 16: {  // 16: size

            	float sizeOffset = ToolValues.percentCeil(sizeValue, sizeRange);

            	if (extra != 0) {break;}

            	return MathUtils.safeDivide(ToolRange.randomBounce(), sizeRange) * 100f - sizeOffset;
            }

            // ========== tool 17 : size + density ==========
            case 17: {
                // Kind 17 keeps its fields in the SpriteState layer for this tool. Its phase and
                // frames, together with the last two digits of the blur suffix (suffix % 100, so
                // 1234 gives 34), feed ToolRange.
                SpriteState spriteState = (SpriteState) toolState.getLayer(tool);

                int channel = ToolTypes.getBlurSuffix(tool) % 100;

                if (0 == extra) {
                    float spriteOffset = ToolValues.percentCeil(sizeValue2, sizeRange2);
                    // Field 0 is size, field 1 is density and field 2 is strength. Each subtracts
                    // the offset from its own pair.
                    return ToolRange.growFactor(spriteState.phase, spriteState.frames, channel) * 100.0f - spriteOffset;
                } else if (1 == extra) {
                	float densityOffset = ToolValues.percentCeil(densityValue, densityRange);
                    return percentDiff(ToolRange.densityFactor(spriteState.phase, spriteState.frames, channel), densityRange, densityOffset);
                } else if (2 == extra) {
                    float strengthOffset = ToolValues.percentCeil(strengthValue, strengthRange);
                    return MathUtils.safeDivide(ToolRange.startScale(spriteState.frames), strengthRange) * 100.0f - strengthOffset;
                }
                break;
            }

            case 18: {  // 18: icon size

            	float sizeOffset = ToolValues.percentCeil(sizeValue3, sizeRange3);

            	if (extra != 0 && extra!= 1) break;

            	return MathUtils.safeDivide(ToolRange.randomDrift(), sizeRange3) * 100f - sizeOffset;
            }
        }

        // Reached for option fields, for indexes past the kind's fields, and for kinds with no
        // case.
        return result;
    }

    /**
     * Percentage of value relative to range, plus 0.5, minus offset; 0 for an empty range.
     */
    private static float percentDiff(float v, float range, float offset) {
    	// Reads a stored field back into slider units. scaleSum stores (s + b) * r / 100, and this
    	// returns stored / r * 100 + 0.5 - b, which is s + 0.5. Example: stored 1.2, range 2.4,
    	// offset 11 gives 50 + 0.5 - 11 = 39.5. An empty range gives 0 and is never divided by.
    	return (range != 0) ? (v / range * 100f + 0.5f - offset) : 0;
    }

    /**
     * Compute the ceiling percentage of value relative to range.
     */
    private static float percentCeil(float value, float range) {
    	// Rounds up, so any non-zero value gives at least 1. Example: 0.25 over 2.4 is 10.41...%,
    	// which becomes 11. A range of 0 gives an offset of 0.
    	return (range != 0) ? (float)Math.ceil(value / range * 100f) : 0;
    }

    // ========== formatToolText ==========
    /**
     * Store a slider value into a tool field and format its display text.
     *
     * @param tool          tool type
     * @param toolState     shape / effect state
     * @param option        option index or -1
     * @param effect        effect set
     * @param extra         field index, counted from the option's first field
     * @param sliderValue   slider value
     * @param scale         current scale factor
     * @return formatted display string
     */
    public static String formatToolText(int tool, LayerStack toolState, int option,
            EffectSet effect, int extra, float sliderValue, float scale) {
        // Stays null when no case sets it. Options 0 and 1 set it to an empty string for indexes
        // past their own fields.
        String text = null;

        // ========== sub-tool (option) handling ==========
        // the option owns the first fields; extra is shifted past them
        if (option >= 0) {
            // The same field layout and shifts as computeDisplayValue. Options write their effect
            // fields here, and the kind switch below then sees a negative extra and breaks, so the
            // option text is returned.
            switch (option) {
                case 0:
                    if (0 == extra) {
                        // Alpha is stored as a fraction: slider 80 gives 0.8 and shows 80%.
                        effect.outline.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        // Hardness is stored inverted and scaled. Slider 100 stores 0, and slider
                        // 40 with scale 2 stores (100 - 40) * 2 * 0.01 = 1.2. buildToolItems
                        // undoes this as 100 - zoom / scale * 100.
                        effect.outline.zoom = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else {
                        text = "";
                    }
                    extra -= 2;
                    break;

                case 1:
                    if (0 == extra) {
                        effect.stroke.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.stroke.zoom = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else {
                        text = "";
                    }
                    extra -= 2;
                    break;

                case 2:
                    if (0 == extra) {
                        effect.glow.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    }
                    extra -= 1;
                    break;

                case 3:
                    if (0 == extra) {
                        effect.oval.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.oval.strength = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    }
                    extra -= 2;
                    break;

                case 4:
                    if (0 == extra) {
                        effect.circle.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.circle.softness = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    }
                    extra -= 2;
                    break;

                case 5:
                    if (0 == extra) {
                        effect.rect.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.rect.zoom = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    }
                    extra -= 2;
                    break;

                case 6:
                    if (0 == extra) {
                        effect.mask.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        // Mask and tint use a 0..200 slider stored as -1..1. Slider 150 stores 0.5
                        // and shows half of 150, 75%.
                        effect.mask.zoom = sliderValue * 0.01f - 1f;
                        text = MathUtils.round(sliderValue * 0.5f) + "%";
                    }
                    extra -= 2;
                    break;

                case 7:
                    if (0 == extra) {
                        effect.tint.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.tint.zoom = sliderValue * 0.01f - 1f;
                        text = MathUtils.round(sliderValue * 0.5f) + "%";
                    }
                    extra -= 2;
                    break;

                case 8:
                    if (0 == extra) {
                        effect.blur.alpha = sliderValue * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (1 == extra) {
                        effect.blur.zoom = (100f - sliderValue) * scale * 0.01f;
                        text = MathUtils.round(sliderValue) + "%";
                    } else if (2 == extra) {
                        // Margin is half the slider fraction: slider 100 stores 0.5, and
                        // buildToolItems multiplies by 200 to get back 100.
                        effect.blur.margin = sliderValue * 0.01f * 0.5f;
                        text = MathUtils.round(sliderValue) + "%";
                    }
                    extra -= 3;
                    break;
            }
        }

        // ========== tool-type dispatch ==========
        int fx = ToolTypes.getFieldKind(tool);

        switch (fx) {

            // ========== tool 0 : strength ==========
            case 0: {
            	float base = percentCeil(strengthValue, strengthRange);

                if (extra != 0) break;

                // Stores (slider + base) * range / 100. Example: slider 39, base 11, range 2.4
                // gives 50 * 0.024 = 1.2. The shown percent is base + slider, here 50%.
                toolState.baseLayer.m00 = scaleSum(sliderValue, base, strengthRange);
                return MathUtils.round(base + sliderValue) + "%";
            }

            // ========== tool 1 : softness ==========
            case 1: {
                float base = percentCeil(softnessValue, softnessRange);

                if (extra != 0) break;

                float softnessScale = scaleSum(sliderValue, base, softnessRange);

                // Softness sets width and height together. drawToolShape reads height for the
                // handle size.
                toolState.frameLayer.height = toolState.frameLayer.width = softnessScale;
                return MathUtils.round(base + sliderValue) + "%";
            }

            // ========== tool 2 : contrast ==========
            case 2: {
            	float base = percentCeil(contrastValue, contrastRange);

                if (extra != 0) break;

                // The contrast slider centres on 50. Slider 50 with base 0 stores 0, and slider 75
                // stores 25% of contrastRange.
                float contrastScale = scaleSum(sliderValue - 50, base, contrastRange);

                toolState.maskLayer.height = toolState.maskLayer.width = contrastScale;
                return MathUtils.round(base + sliderValue - 50) + "%";
            }

            // ========== tool 3 : rotation ==========
            case 3: {
                float base = percentCeil(rotationValue, rotationRange);

                if (extra != 0) break;

                // Rotation stores the raw slider value and shows it as a percent of rotationRange.
                // Slider 7.5 with range 15 and offset 0 gives 7.5 / 15 * 100 + 0.5 = 50.5 before
                // rounding.
                toolState.shadowLayer.stroke = sliderValue;
                return MathUtils.round(percentDiff(sliderValue, rotationRange, base)) + "%";
            }

            // ========== tool 4 : angle ==========
            case 4:
                if (extra != 0) break;
                // The slider is centred on angle. With angle 45, slider 60 stores 15 and shows
                // 15°.
                toolState.glowLayer.stroke = sliderValue - ToolValues.angle;
                return MathUtils.round(toolState.glowLayer.stroke) + "\u00B0";

            // ========== tool 5 : tilt ==========
            case 5: {
                float base = percentCeil(tiltValue, tiltRange);

                if (extra != 0) {
                    if (extra != 1) break;

                    // The direction slider runs 0..360, so slider 270 stores 90 and shows 90°.
                    toolState.gradientLayer.left = sliderValue - 180f;
                    return MathUtils.round(toolState.gradientLayer.left) + "\u00B0";
                }

                // top and right get the same strength. buildToolItems reads it back from top only.
                toolState.gradientLayer.top = scaleSum(sliderValue, base, tiltRange);
                toolState.gradientLayer.right = toolState.gradientLayer.top;
                return MathUtils.round(base + sliderValue) + "%";
            }

            // ========== tool 6 : shear ==========
            case 6: {
            	float base = percentCeil(shearValue, shearRange);

                if (extra != 0) {
                    if (extra != 1) break;

                    toolState.tintLayer.left = sliderValue - 180f;
                    return MathUtils.round(toolState.tintLayer.left) + "\u00B0";
                }

                toolState.tintLayer.top = scaleSum(sliderValue, base, shearRange);
                toolState.tintLayer.right = toolState.tintLayer.top;
                return MathUtils.round(base + sliderValue) + "%";
            }

            case 14: {  // 14: horizontal

            	float base = percentCeil(horizontalValue, horizontalRange);

            	// The horizontal and vertical kinds keep their fields in a CircleShape layer.
            	// Field 0 writes width and field 1 writes height, both through the same range and
            	// base.
            	CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);

            	if (extra == 0){
            		circleParameter.width = scaleSum(sliderValue, base, horizontalRange);
            	}else if (extra== 1){
            		circleParameter.height = scaleSum(sliderValue, base, horizontalRange);
            	}else{
            		break;
            	}

            	return MathUtils.round(base + sliderValue) + "%";
            }

            case 15: {  // 15: vertical
            	float base = percentCeil(verticalValue, verticalRange);
                CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);

                if (extra == 0){
            		circleParameter.width = scaleSum(sliderValue, base, verticalRange);
            	}else if (extra== 1){
            		circleParameter.height = scaleSum(sliderValue, base, verticalRange);
            	}else{
            		break;
            	}

                return MathUtils.round(base + sliderValue) + "%";
            }

            case 16: {  // 16: size
                CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);
                float base = percentCeil(sizeValue, sizeRange);

            	if (extra != 0) {break;}

            	// Size writes one value to both width and height, and buildToolItems reads width.
            	circleParameter.width = circleParameter.height = scaleSum(sliderValue, base, sizeRange);
                return MathUtils.round(base + sliderValue) + "%";
            }

            // ========== tool 17 : size + density ==========
            case 17: {
                float base = 0;
            	SpriteState spriteState = (SpriteState) toolState.getLayer(tool);

                if (0 == extra) {
                    base = percentCeil(sizeValue2, sizeRange2);
                    // Each of the three sprite fields uses its own range and value pair for both
                    // the base and the scaling. The shown percent is base + slider for whichever
                    // field matched.
                    spriteState.scaleY = spriteState.scaleX = scaleSum(sliderValue, base, sizeRange2);
                } else if (1 == extra) {
                    base = percentCeil(densityValue, densityRange);
                    spriteState.speed = scaleSum(sliderValue, base, densityRange);
                } else if (2 == extra) {
                    base = percentCeil(strengthValue, strengthRange);
                    spriteState.duration = scaleSum(sliderValue, base, strengthRange);
                } else {
                    break;
                }

                return MathUtils.round(base + sliderValue) + "%";
            }

            case 18: {  // 18: icon size
                ItemState itemState = (ItemState)toolState.getLayer(tool);
            	float base = percentCeil(sizeValue3, sizeRange3);

                if (extra != 0) {break;}

                // Field 0 writes scaleY and angle together, and buildToolItems reads the slider
                // back from angle.
                itemState.scaleY = itemState.angle = scaleSum(sliderValue, base, sizeRange3);
                return MathUtils.round(base + sliderValue) + "%";
            }
        }

        // Reached when the kind part breaks. That happens for option fields, for indexes past the
        // kind's fields, and for kinds with no case.
        return text;
    }

    private static float scaleSum(float v1, float v2, float v3) {
    		// Arguments are slider, base and range. The result is the stored value, which
    		// percentDiff turns back into slider units.
    		return (v1 + v2) * v3 * 0.01f;
    }

    // ========== formatValueText ==========
    /**
     * Store a slider value into a Transform field and format its display text.
     *
     * @param measure  the Transform to update
     * @param tool     field index
     * @param value    slider value
     * @return formatted display string, or null for an unknown field
     */
    public static String formatValueText(Transform measure, int tool, float value) {
        String text = null;
        // The layout index maps the row number to one of six Transform fields. Each case's
        // division matches the slider top end that buildGroupItems gives that row.
        int fx = ToolTypes.getLayoutIndex(tool);

        switch (fx) {
            case 0:
                // The slider runs 0..100 (see buildGroupItems), so offsetY spans 0..1 with
                // 0.5 as neutral. The text doubles the distance from 50: slider 75 stores 0.75 and
                // shows 50%.
                measure.offsetY = value / 100f;
                text = MathUtils.round(MathUtils.round(value - 50) * 2.0f) + "%";
                break;

            case 1:
                // The slider runs 0..200, so offsetX spans 0..1 and 100 is neutral. Slider 150
                // stores 0.75 and shows 50%.
                measure.offsetX = value / 200f;
                text = MathUtils.round(value - 100) + "%";
                break;

            case 2:
                // Scale uses the 0..200 slider directly: slider 150 stores 1.5 and shows 50%, and
                // slider 100 stores 1.0 and shows 0%.
                measure.scale = value / 100f;
                text = MathUtils.round(MathUtils.round(value - 100)) + "%";
                break;

            case 3:
                // skewX spans -1..1 over the 0..200 slider, so slider 60 stores -0.4 and shows
                // -40%.
                measure.skewX = (value - 100) / 100f;
                text = MathUtils.round(value - 100) + "%";
                break;

            case 4:
                // The slider runs 0..50, so skewY spans -0.25..0.25. The text scales a quarter to
                // 100%: slider 50 shows 100% and slider 0 shows -100%.
                measure.skewY = (value - 25f) / 100f;
                text = MathUtils.round((value - 25f) / 25.0f * 100f) + "%";
                break;

            case 5:
                // Rotation is a plain fraction of the 0..100 slider, shown as the slider value
                // itself.
                measure.rotation = value / 100f;
                text = MathUtils.round(value) + "%";
                break;
        }
        return text;
    }

    // ========== buildToolItems ==========
    /**
     * Build the item configuration (up to 6 items) for a tool and its option.
     *
     * @param context    Android context for string resources
     * @param tool       tool type
     * @param toolState  shape / effect state
     * @param option     option index or -1
     * @param effect     effect set
     * @param scale      current scale factor
     * @return configured ItemSet
     */
    public static ItemSet buildToolItems(Context context, int tool, LayerStack toolState,
            int option, EffectSet effect, float scale) {
        // Six slots fit the widest layout: option 8's three fields plus kind 17's three. Every
        // slot is created up front, so later writes and the default case never find a null.
        ItemInfo[] items = new ItemInfo[6];
        String[] labels = new String[6];
        String[] hints = new String[6];
        int field = 0;

        // Each ItemInfo's value is the top end of its slider and defaultValue is where the slider
        // starts, as formatValueText's row comments read them.
        for (field = 0; field < 6; ++field) {
            items[field] = new ItemInfo();
        }
        field = 0;

        // ========== sub-tool (option) handling ==========
        if (option >= 0) {
            switch (option) {
                case 0:
                    // A top end of 100 matches the alpha slider's 0..100 scale in formatToolText.
                    items[field].value = 100f;
                    items[field].defaultValue = effect.outline.alpha * 100f;
                    ++field;
                    items[field].value = 100f;
                    // Inverse of formatToolText's hardness store: zoom 1.2 with scale 2 gives 100
                    // - 60 = 40.
                    items[field].defaultValue = (100f - effect.outline.zoom / scale * 100f);

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 1:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.stroke.alpha * 100f;
                    ++field;
                    items[field].value = 100f;
                    items[field].defaultValue = (100f - effect.stroke.zoom / scale * 100f);

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 2:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.glow.alpha * 100f;
                    labels[field] = context.getString(R.string.tool_amount);
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 3:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.oval.alpha * 100f;
                    ++field;
                    items[field].value = 100f;
                    items[field].defaultValue = (100f - effect.oval.strength / scale * 100f);

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 4:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.circle.alpha * 100f;
                    ++field;
                    items[field].value = 100f;
                    items[field].defaultValue = (100f - effect.circle.softness / scale * 100f);

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 5:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.rect.alpha * 100f;
                    ++field;
                    items[field].value = 100f;
                    items[field].defaultValue = (100f - effect.rect.zoom / scale * 100f);

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                case 6:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.mask.alpha * 100f;
                    ++field;
                    // The mask slider runs to 200. A zoom of 0.5 starts it at 150, and the hint
                    // halves that to 75%.
                    items[field].value = 200f;
                    items[field].defaultValue = 100f + effect.mask.zoom * 100f;

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue * 0.5f) + "%";
                    ++field;
                    break;

                case 7:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.tint.alpha * 100f;
                    ++field;
                    items[field].value = 200f;
                    items[field].defaultValue = 100f + effect.tint.zoom * 100f;

                    labels[field - 1] = context.getString(R.string.tool_amount);
                    labels[field] = context.getString(R.string.tool_hard);

                    hints[field - 1] = MathUtils.round(items[field - 1].defaultValue) + "%";
                    hints[field] = MathUtils.round(items[field].defaultValue*0.5f) + "%";
                    ++field;
                    break;

                case 8:
                    items[field].value = 100f;
                    items[field].defaultValue = effect.blur.alpha * 100f;
                    labels[field] = context.getString(R.string.tool_amount);
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;

                    items[field].value = 100f;
                    items[field].defaultValue = (100f - effect.blur.zoom / scale * 100f);
                    labels[field] = context.getString(R.string.tool_hard);
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;

                    items[field].value = 100f;
                    // Margin is stored at half the slider fraction, so doubling gives back the
                    // slider value: 0.5 becomes 100.
                    items[field].defaultValue = effect.blur.margin * 100f * 2;
                    labels[field] = context.getString(R.string.tool_corner_arc);
                    hints[field] = MathUtils.round(items[field].defaultValue) + "%";
                    ++field;
                    break;

                default:
                    // cleared, but not counted
                    items[field].value = 0f;
                    items[field].defaultValue = 0f;
                    items[field + 1].value = 0f;
                    items[field + 1].defaultValue = 0f;

                    labels[field] = "";
                    labels[field + 1] = "";

                    hints[field] = "";
                    hints[field + 1] = "";
                    break;
            }
        }

        // ========== tool-type dispatch ==========
        int fx = ToolTypes.getFieldKind(tool);

        switch (fx) {

            // ========== tool 0 : strength ==========
            case 0: {
            	// After the option part, field points at the first free slot, so kind fields
            	// follow the option fields in the same order that computeDisplayValue and
            	// formatToolText count them.
            	float base = percentCeil(strengthValue, strengthRange);
            	// The slider stops at 100 - base, so base + slider never shows more than 100%.
            	// With base 11 the top end is 89.
            	items[field].value = 100f - base;
                items[field].defaultValue = percentDiff(toolState.baseLayer.m00, strengthRange, base);

                items[field].kind = 0;
                // kind and level describe the slider's stepping for the UI. Kinds read through
                // getShrinkSteps or getGrowSteps, and the angle rows, use findLevelByMode instead.
                items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

            	labels[field] = context.getString(R.string.tool_strength);
                hints[field] = MathUtils.round(base + items[field].defaultValue) + "%";
                ++field;
            	break;
            }

            // ========== tool 1 : softness ==========
            case 1: {
            	float softnessOffset = percentCeil(softnessValue, softnessRange);
            	items[field].value = 100f - softnessOffset;
                items[field].defaultValue = percentDiff(toolState.frameLayer.height, softnessRange, softnessOffset);

                items[field].kind = 0;
            	items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

            	labels[field] = context.getString(R.string.tool_strength);
                hints[field] = MathUtils.round(items[field].defaultValue + softnessOffset) + "%";
                ++field;
            	break;
            }

            // ========== tool 2 : contrast ==========
            case 2: {
            	float shearOffset = percentCeil(shearValue, shearRange);
            	items[field].value = 100f - shearOffset;
            	// The stored value is read back into slider units and moved up by 50, the centre
            	// that formatToolText subtracts. The hint takes the 50 off again.
            	items[field].defaultValue = percentDiff(toolState.maskLayer.height, contrastRange, shearOffset) + 50;

                items[field].kind = 0;
                items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

            	labels[field] = context.getString(R.string.tool_strength);
                hints[field] = MathUtils.round(items[field].defaultValue + shearOffset - 50) + "%";
                ++field;
            	break;
            }

        	// ========== tool 3 : rotation ==========
            case 3: {
            	// The rotation slider starts at the raw stored stroke, the same value that
            	// formatToolText writes.
            	items[field].value = rotationRange + 0.5f;
            	items[field].defaultValue = toolState.shadowLayer.stroke;

                items[field].kind = 0;
                items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getRampSteps());

            	labels[field] = context.getString(R.string.tool_rotation);
            	float rotationBase = percentCeil(rotationValue, rotationRange);
                hints[field] = MathUtils.round(percentDiff(items[field].defaultValue, rotationRange, rotationBase)) + "%";
                ++field;
            	break;
            }

            // ========== tool 4: angle ==========
            case 4: {
            	// Angle's top end is twice the half-span plus 0.5, and the start is the stored
            	// signed angle shifted by angle. Stroke 15 with angle 45 starts the slider at 60
            	// of 90.5.
            	items[field].value = angle * 2 + 0.5f;
            	items[field].defaultValue = toolState.glowLayer.stroke + angle;

                items[field].kind = 3;
                // Subtracting half the top end recentres the start on zero before finding the
                // level. The example above gives 60 - 45.25 = 14.75.
                items[field].level = ToolRange.findLevelByMode(items[field].defaultValue - items[field].value*0.5f, 0, items[field].value);

            	labels[field] = context.getString(R.string.tool_angle);
                hints[field] = MathUtils.round(toolState.glowLayer.stroke) + "\u00B0";
                ++field;
            	break;
            }

            // ========== tool 5 : tilt ==========
            case 5: {
                float base = percentCeil(tiltValue, tiltRange);
                items[field].value = 100f - base;
                items[field].defaultValue = percentDiff(toolState.gradientLayer.top, tiltRange, base);

                items[field].kind = 0;
                items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

            	labels[field] = context.getString(R.string.tool_strength);
                hints[field] = MathUtils.round(items[field].defaultValue + base) + "%";
                ++field;

            	// The direction row uses a 0..360 slider with the stored angle shifted by 180,
            	// mirroring formatToolText's slider - 180.
            	items[field].value = 360f;
            	items[field].defaultValue = toolState.gradientLayer.left + 180f;

                items[field].kind = 2;
                items[field].level = ToolRange.findLevelByMode(items[field].defaultValue - items[field].value*0.5f, 1, items[field].value);

            	labels[field] = context.getString(R.string.tool_angle);
                hints[field] = MathUtils.round(toolState.gradientLayer.left) + "\u00B0";
                ++field;
            	break;
            }

            // ========== tool 6 : shear ==========
            case 6: {
            	float sizeOffset = percentCeil(shearValue, shearRange);
            	items[field].value = 100f - sizeOffset;
	            items[field].defaultValue = percentDiff(toolState.tintLayer.top, shearRange, sizeOffset);

                items[field].kind = 0;
                items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

	            labels[field] = context.getString(R.string.tool_strength);
	            hints[field] = MathUtils.round(items[field].defaultValue + sizeOffset) + "%";
	            ++field;

	        	items[field].value = 360f;
	        	items[field].defaultValue = toolState.tintLayer.left + 180f;

                items[field].kind = 2;
                items[field].level = ToolRange.findLevelByMode(items[field].defaultValue - items[field].value*0.5f, 1, items[field].value);

	        	labels[field] = context.getString(R.string.tool_angle);
	            hints[field] = MathUtils.round(toolState.tintLayer.left) + "\u00B0";
	            ++field;

	        	break;
            }

        	default: {
        		// The kinds with layer objects are handled in a nested switch under default. The
        		// outer break that follows ends every inner case, including 18, which has none of
        		// its own.
        		switch (fx){
	        		case 17:{
		            	SpriteState spriteState = (SpriteState)toolState.getLayer(tool);

		            	float size = percentCeil(sizeValue2, sizeRange2);
		                items[field].value = 100f - size;
		                items[field].defaultValue = percentDiff(spriteState.scaleX, sizeRange2, size);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_size);
		                hints[field] = MathUtils.round(items[field].defaultValue + size) + "%";
		                ++field;

		                float density = percentCeil(densityValue, densityRange);
		                items[field].value = 100f - density;
		                items[field].defaultValue = percentDiff(spriteState.speed, densityRange, density);

	                    items[field].kind = 1;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_density);
		                hints[field] = MathUtils.round(items[field].defaultValue + density) + "%";
		                ++field;

		                // The third row, strength, is added only when the sprite has no frames.
		                // Otherwise the count stays at two for this kind.
		                if (spriteState.frames != 0) {break;}

		                float strength = percentCeil(strengthValue, strengthRange);
		                items[field].value = 100f - strength;
		                items[field].defaultValue = percentDiff(spriteState.duration, strengthRange, strength);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getShrinkSteps());

		                labels[field] = context.getString(R.string.tool_bg_blur);
		                hints[field] = MathUtils.round(items[field].defaultValue + strength) + "%";
		                ++field;
				        break;
	        		}

	        		case 16: {  // 16: size
		            	CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);

		            	float sizeOffset = percentCeil(sizeValue, sizeRange);
		                items[field].value = 100f - sizeOffset;
		                items[field].defaultValue = percentDiff(circleParameter.width, sizeRange, sizeOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_size);
		                hints[field] = MathUtils.round(items[field].defaultValue + sizeOffset) + "%";
		                ++field;
		        		break;
	        		}

	        		case 15: {  // 15: vertical
		            	CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);

		            	float verticalOffset = percentCeil(verticalValue, verticalRange);
		                items[field].value = 100f - verticalOffset;
		                items[field].defaultValue = percentDiff(circleParameter.width, verticalRange, verticalOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_horizontal);
		                hints[field] = MathUtils.round(items[field].defaultValue + verticalOffset) + "%";
		                ++field;

		                items[field].value = 100f - verticalOffset;
		                items[field].defaultValue = percentDiff(circleParameter.height, verticalRange, verticalOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_vertical);
		                hints[field] = MathUtils.round(items[field].defaultValue + verticalOffset) + "%";
		                ++field;
		        		break;
	        		}

	        		case 14: {  // 14: horizontal
			        	CircleShape circleParameter = (CircleShape)toolState.getLayer(tool);

		            	float horizontalOffset = percentCeil(horizontalValue, horizontalRange);
		                items[field].value = 100f - horizontalOffset;
		                items[field].defaultValue = percentDiff(circleParameter.width, horizontalRange, horizontalOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_horizontal);
		                hints[field] = MathUtils.round(items[field].defaultValue + horizontalOffset) + "%";
		                ++field;

		                items[field].value = 100f - horizontalOffset;
		            	items[field].defaultValue = percentDiff(circleParameter.height, horizontalRange, horizontalOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

		                labels[field] = context.getString(R.string.tool_vertical);
		                hints[field] = MathUtils.round(items[field].defaultValue + horizontalOffset) + "%";
		                ++field;
		        		break;
	        		}

	        		case 18: {  // 18: icon size
	                    ItemState itemState = (ItemState)toolState.getLayer(tool);

	                    float sizeOffset = percentCeil(sizeValue3, sizeRange3);
	                    items[field].value = 100f - sizeOffset;
	                    items[field].defaultValue = percentDiff(itemState.angle, sizeRange3, sizeOffset);

	                    items[field].kind = 0;
	                    items[field].level = ToolRange.findLevel(items[field].defaultValue, items[field].value, ToolRange.getGrowSteps());

	                    labels[field] = context.getString(R.string.tool_size);
	                    hints[field] = MathUtils.round(items[field].defaultValue + sizeOffset) + "%";
	                    ++field;
	        		}
        		}
        		// Kinds with no case add no rows, so count stays at the option's fields.
        		break;
        	}
        }

        ItemSet itemSet = new ItemSet();
        // count tells the caller how many of the six slots are filled. Slots past it may hold
        // cleared or unset entries.
        itemSet.count = field;
        itemSet.items = items;
        itemSet.labels = labels;
        itemSet.hints = hints;
        return itemSet;
    }

    // ========== buildGroupItems ==========
    /**
     * Build the 6-item configuration for a Transform.
     *
     * @param context   Android context for string resources
     * @param measure   the Transform
     * @return configured ItemSet
     */
    public static ItemSet buildGroupItems(Context context, Transform measure) {
        ItemInfo[] items = new ItemInfo[6];
        String[] labels = new String[6];
        int field = 0;

        for (field = 0; field < 6; ++field) {
            items[field] = new ItemInfo();
            // The row number goes through the same layout index that formatValueText uses. Row i's
            // slider therefore writes the Transform field that this row shows.
            int fx = ToolTypes.getLayoutIndex(field);

            switch (fx) {
                case 0:
                    items[field].value = 100f;
                    items[field].defaultValue = measure.offsetY * 100f;
                    // Inverse of formatValueText: an offsetY of 0.75 gives 75, shown as 50%.
                    labels[field] = MathUtils.round((items[field].defaultValue - 50)*2) + "%";
                    break;

                case 1:
                    items[field].value = 200f;
                    // Inverse of formatValueText: offsetX 0.75 gives 150, shown as 50%.
                    items[field].defaultValue = measure.offsetX * 200f;
                    labels[field] = MathUtils.round(items[field].defaultValue - 100) + "%";
                    break;

                case 2:
                    items[field].value = 200f;
                    items[field].defaultValue = measure.scale * 100f;
                    labels[field] = MathUtils.round(items[field].defaultValue - 100) + "%";
                    break;

                case 3:
                    items[field].value = 200f;
                    items[field].defaultValue = 100f + measure.skewX * 100f;
                    labels[field] = MathUtils.round(items[field].defaultValue - 100) + "%";
                    break;

                case 4:
                    items[field].value = 50f;
                    items[field].defaultValue = 25f +measure.skewY * 100f;
                    // skewY / 25 * 10000 equals skewY * 400, so a skewY of 0.25 shows 100%, the
                    // same as formatValueText's (value - 25) / 25 * 100.
                    labels[field] = MathUtils.round((measure.skewY/25.0f)*10000f) + "%";
                    break;

                case 5:
                    items[field].value = 100f;
                    items[field].defaultValue = measure.rotation * 100f;
                    labels[field] = MathUtils.round(items[field].defaultValue) + "%";
                    break;

                default:
                    items[field].value = 0f;
                    items[field].defaultValue = 0f;
                    labels[field] = "";
                    break;
            }
        }

        ItemSet itemSet = new ItemSet();
        // All six rows are always counted. The per-row texts go into hints, and the row names come
        // from ToolTypes.
        itemSet.count = 6;
        itemSet.items = items;
        itemSet.hints = labels;
        itemSet.labels = ToolTypes.getFxNames(context);
        return itemSet;
    }

    // ========== copyToolSettings ==========
    /**
     * Copy shared tool settings from src to dst.
     */
    public static void copyToolSettings(int tool, LayerStack dst, LayerStack src) {
        // Copies only placement fields, such as centres and positions, so sizes and strengths
        // chosen in dst stay as they are. Kinds 0, 5 and 6, and any kind without a case, copy
        // nothing.
        int type = ToolTypes.getFieldKind(tool);

        // The pairs copied per kind are: centerX and centerY of the frame, mask, shadow or glow
        // layer for kinds 1 to 4; y and scaleX of the item state for kind 18; and x and y of the
        // sprite state for kind 17.
        switch (type) {
        	case 1: {
        		dst.frameLayer.centerX = src.frameLayer.centerX;
		 		dst.frameLayer.centerY = src.frameLayer.centerY;
                break;
        	}

        	case 2: {
        		dst.maskLayer.centerX = src.maskLayer.centerX;
		 		dst.maskLayer.centerY = src.maskLayer.centerY;
        		break;
        	}

        	case 3: {
        		dst.shadowLayer.centerX = src.shadowLayer.centerX;
        		dst.shadowLayer.centerY = src.shadowLayer.centerY;
	            break;
        	}

        	case 4: {
        		dst.glowLayer.centerX = src.glowLayer.centerX;
        		dst.glowLayer.centerY = src.glowLayer.centerY;
        		break;
        	}

        	case 18: {  // 18: icon size
                ItemState dstItemState = (ItemState)dst.getLayer(tool);
                ItemState srcItemState = (ItemState)src.getLayer(tool);

                dstItemState.y = srcItemState.y;
                dstItemState.scaleX = srcItemState.scaleX;
                break;
        	}

        	case 17: {  // 17: size + density
            	SpriteState spriteState = (SpriteState)dst.getLayer(tool);
            	SpriteState spriteState2 = (SpriteState)src.getLayer(tool);

            	spriteState.x = spriteState2.x;
            	spriteState.y = spriteState2.y;
            	break;
        	}

            case 14:
            case 15:
            case 16: {
            	CircleShape circle1 = (CircleShape)dst.getLayer(tool);
            	CircleShape circle2 = (CircleShape)src.getLayer(tool);

            	// Copies centerY and radius only. Width and height stay as they are in dst.
            	circle1.centerY = circle2.centerY;
            	circle1.radius = circle2.radius;
            	break;
            }
        }
    }

    // ========== copyEffectSettings ==========
    /**
     * Copy effect layout params from src to dst.
     */
    public static void copyEffectSettings(int tool, EffectSet dst, EffectSet src) {
        // Switches on the option number, as drawToolOverlay does, not on the field kind. Only
        // geometry is copied, never alpha, zoom or margin. Options 0 to 2, and anything outside 3
        // to 8, copy nothing.
        switch (tool) {
            case 3: // oval
                dst.oval.radiusX = src.oval.radiusX;
                dst.oval.radiusY = src.oval.radiusY;
                dst.oval.angle = src.oval.angle;
                dst.oval.centerX = src.oval.centerX;
                dst.oval.centerY = src.oval.centerY;
                break;

            case 4: // circle
                dst.circle.radius = src.circle.radius;
                dst.circle.angle = src.circle.angle;
                dst.circle.centerX = src.circle.centerX;
                dst.circle.centerY = src.circle.centerY;
                break;

            case 5: // rect
                dst.rect.left = src.rect.left;
                dst.rect.top = src.rect.top;
                dst.rect.width = src.rect.width;
                dst.rect.height = src.rect.height;
                dst.rect.angle = src.rect.angle;
                break;

            case 6: // mask
                dst.mask.left = src.mask.left;
                dst.mask.top = src.mask.top;
                dst.mask.width = src.mask.width;
                dst.mask.height = src.mask.height;
                dst.mask.angle = src.mask.angle;
                break;

            case 7: // tint
                dst.tint.left = src.tint.left;
                dst.tint.top = src.tint.top;
                dst.tint.width = src.tint.width;
                dst.tint.height = src.tint.height;
                dst.tint.angle = src.tint.angle;
                break;

            case 8: // blur
                dst.blur.left = src.blur.left;
                dst.blur.top = src.blur.top;
                dst.blur.width = src.blur.width;
                dst.blur.height = src.blur.height;
                dst.blur.angle = src.blur.angle;
                break;
        }
    }

    // ========== drawToolOverlay ==========
    /**
     * Draw an overlay shape for option selection.
     */
    public static void drawToolOverlay(TransformView xv, int tool, EffectSet effect, float scale,
            PointF drawTargetXy) {
        RectF bounds = new RectF();
        int shape = -1;

        // These view settings are reset on every call so that limits left by an earlier tool never
        // carry over. Every case below then sets its own shape and bounds.
        xv.padding = 0;
        xv.scalable = true;
        xv.rotatable = true;
        xv.setMaxSize(999999f, 999999f);

        switch (tool) {
            case 0:
            case 1:
            case 2:
                // Options 0 to 2 have no geometry, so they pass shape -1 and zero bounds.
                xv.setShapeAndBounds(-1, 0, 0, 0, 0, 0);
                break;

            case 3: // oval
                // Effect coordinates are scaled and then offset by the draw target. Example:
                // target (10, 20), centre (100, 50), radii (30, 10) and scale 2 give left 150, top
                // 100, right 270 and bottom 140.
                bounds.set(
                    drawTargetXy.x + (effect.oval.centerX - effect.oval.radiusX) * scale,
                    drawTargetXy.y + (effect.oval.centerY - effect.oval.radiusY) * scale,
                    drawTargetXy.x + (effect.oval.centerX + effect.oval.radiusX) * scale,
                    drawTargetXy.y + (effect.oval.centerY + effect.oval.radiusY) * scale);
                shape = 1003;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.oval.angle);
                break;

            case 4: // circle
                bounds.set(
                    drawTargetXy.x + (effect.circle.centerX - effect.circle.radius) * scale,
                    drawTargetXy.y + (effect.circle.centerY - effect.circle.radius) * scale,
                    drawTargetXy.x + (effect.circle.centerX + effect.circle.radius) * scale,
                    drawTargetXy.y + (effect.circle.centerY + effect.circle.radius) * scale);
                shape = 1002;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.circle.angle);
                break;

            case 5: // rect
                // Rect, mask, tint and blur compute their own view bounds through toRect with the
                // same scale and target.
                bounds = effect.rect.toRect(scale, drawTargetXy);
                shape = 1003;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.rect.angle);
                break;

            case 6: // mask
                bounds = effect.mask.toRect(scale, drawTargetXy);
                shape = 4;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.mask.angle);
                break;

            case 7: // tint
                bounds = effect.tint.toRect(scale, drawTargetXy);
                shape = 5;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.tint.angle);
                break;

            case 8: // blur
                bounds = effect.blur.toRect(scale, drawTargetXy);
                shape = 1003;
                xv.setShapeAndBounds(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, effect.blur.angle);
                break;

            default:
                break;
        }
        // The view is redrawn on every call, even when the option has no case and only the resets
        // were applied.
        xv.invalidate();
    }

    // ========== drawToolShape ==========
    /**
     * Draw a shape-type tool visual on the TransformView.
     */
    public static void drawToolShape(TransformView xv, int tool, LayerStack layerStack, float scale,
            PointF drawTargetXy, boolean redraw) {
        RectF targetRect = new RectF();
        // Handles are chosen by field kind. Rotation is always turned off here. Kinds with no case
        // pass shape -1 and zero bounds.
        int shapeType = ToolTypes.getFieldKind(tool);
        float margin = 0;
        float dx = 0;  // maximum size
        float dy = 0;  // shape diameter
        int size = 0;

        xv.padding = 0;
        xv.scalable = true;
        xv.rotatable = false;
        xv.setMaxSize(999999f, 999999f);

        switch (shapeType) {

            case 16: {  // 16: size
                targetRect = ((CircleShape) layerStack.getLayer(tool)).toRect(scale, drawTargetXy);
                margin = AppConfig.dpToPx(60);
                // The largest handle is twice the range in view pixels: sizeRange 1 at scale 300
                // gives 600 by 600. A 60 dp padding surrounds the shape.
                dx = sizeRange * scale * 2;
                dy = dx;

                xv.setShapeAndBounds(6, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.padding = margin;
                xv.setMaxSize(dx, dy);
                break;
            }

            case 15: {  // 15: vertical
                targetRect = ((CircleShape) layerStack.getLayer(tool)).toRect(scale, drawTargetXy);
                margin = AppConfig.dpToPx(60);
                dx = verticalRange * scale * 2;
                dy = dx;

                xv.setShapeAndBounds(6, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.padding = margin;
                xv.setMaxSize(dx, dy);
                break;
            }

            case 14: {  // 14: horizontal
                targetRect = ((CircleShape) layerStack.getLayer(tool)).toRect(scale, drawTargetXy);
                margin = AppConfig.dpToPx(60);
                dx = horizontalRange * scale * 2;
                dy = dx;

                xv.setShapeAndBounds(6, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.padding = margin;
                xv.setMaxSize(dx, dy);
                break;
            }

            case 1: {  // 1: softness
                // Softness draws a square centred on the frame layer's rect, with a side of
                // frameLayer.height * scale. Height 0.4 at scale 500 gives a 200 px side, 100 on
                // each side of the centre. The maximum size is the softness range in view pixels.
                targetRect = layerStack.frameLayer.toRect(scale, drawTargetXy);
                margin = AppConfig.dpToPx(60);
                dx = softnessRange * scale;
                dy = layerStack.frameLayer.height * scale;
                float midX = targetRect.centerX();
                float midY = targetRect.centerY();
                float halfSize = dy * 0.5f;

                targetRect.left = midX - halfSize;
                targetRect.top = midY - halfSize;
                targetRect.right = midX + halfSize;
                targetRect.bottom = midY + halfSize;
                xv.setShapeAndBounds(7, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.padding = margin;
                xv.setMaxSize(dx, dx);
                break;
            }

            case 2: {  // 2: contrast
                targetRect = layerStack.maskLayer.toRect(scale, drawTargetXy);
                margin = AppConfig.dpToPx(60);
                dx = contrastRange * scale;
                // The side adds half the range to the stored mask height. At the neutral contrast
                // slider, which stores 0, the handle is half the range: range 1 at scale 400 gives
                // 200 px.
                dy = (contrastRange * 0.5f + layerStack.maskLayer.height) * scale;
                float midX = targetRect.centerX();
                float midY = targetRect.centerY();
                float halfSize = dy * 0.5f;

                targetRect.left = midX - halfSize;
                targetRect.top = midY - halfSize;
                targetRect.right = midX + halfSize;
                targetRect.bottom = midY + halfSize;
                xv.setShapeAndBounds(7, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.padding = margin;
                xv.setMaxSize(dx, dx);
                break;
            }

            case 3: {  // 3: rotation
                // Rotation and angle use a fixed 120 dp box from the layer's toRect and cannot be
                // scaled.
                size = AppConfig.dpToPx(120);
                targetRect = layerStack.shadowLayer.toRect(scale, drawTargetXy, size);
                xv.setShapeAndBounds(7, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.scalable = false;
                break;
            }

            case 4: {  // 4: angle
                size = AppConfig.dpToPx(120);
                targetRect = layerStack.glowLayer.toRect(scale, drawTargetXy, size);
                xv.setShapeAndBounds(7, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, 0);
                xv.scalable = false;
                break;
            }

            default: {
                xv.setShapeAndBounds(-1, 0, 0, 0, 0, 0);
                break;
            }
        }

        // With redraw false the settings are applied but the view is not invalidated, so the
        // caller decides when to repaint.
        if (redraw) xv.invalidate();
    }

    // ========== defaultPercent ==========
    /**
     * Slider value of a transform row (see buildGroupItems) at its neutral setting, the one that
     * formatValueText shows as 0%.
     */
    public static float defaultPercent(int tool) {
        // Each neutral value is the slider position that formatValueText stores as no change: 50
        // for offsetY, 100 for the 0..200 rows and 25 for skewY.
        switch (ToolTypes.getLayoutIndex(tool)) {
            case 0: return 50f;
            case 1: case 2: case 3: return 100f;
            case 4: return 25f;
            // Row 5, rotation, reaches this default too. For that row 0 is also the position shown
            // as 0%.
            default: return 0f;
        }
    }

    // ========== isValidOption ==========
    /**
     * Check whether the given index lies past the option's own fields.
     */
    public static boolean isValidOption(int tool, int option) {
        // The first argument is matched against the option numbers that the other methods switch
        // on, and the second against field indexes. The result is false exactly when the index is
        // one of that option's own fields. The counts are two for most options, one for option 2
        // and three for option 8, the same as the shifts in computeDisplayValue.
        switch (tool) {
            case 0:
                return option != 0 && option != 1;
            case 1:
                return option != 0 && option != 1;
            case 2:
                return option != 0;
            case 3:
                return option != 0 && option != 1;
            case 4:
                return option != 0 && option != 1;
            case 5:
                return option != 0 && option != 1;
            case 6:
                return option != 0 && option != 1;
            case 7:
                return option != 0 && option != 1;
            case 8:
                // Option 8 owns three fields, so indexes from 3 upward, and negative ones, return
                // true. Unknown options own no fields and always return true.
                return option != 0 && option != 1 && option != 2;
            default:
                return true;
        }
    }
}
