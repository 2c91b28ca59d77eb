/*
 * Turns fixed tables of five fractional steps into sizes, strengths and step indices for the tool
 * layers. frameScale picks a table from the field kind of a layer index and a group, then scales
 * one entry by a maximum. findLevel and findLevelByMode map a scale back to an index.
 * updateAnimation walks every field index; in each case it writes ranges into the shared static
 * ToolValues and then reads them back through the getter methods here to size and centre the
 * layers. layoutPieces fills an EffectSet with geometry taken from the area's width and height.
 */
package jp.eltabex.android.settings;

import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.util.MathUtils;

public final class ToolRange {

    /**
     * The steps rise from 0.1 to the full 1.0, and they serve as both grow factors and density
     * factors.
     */
    private static final float[] GROW_STEPS = {0.1f, 0.2f, 0.4f, 0.7f, 1.0f};
    private static final float[] SHRINK_STEPS = {0.05f, 0.15f, 0.35f, 0.65f, 1.0f};
    private static final float[] START_STEPS = {0.0f, 0.1f, 0.2f, 0.4f, 0.7f};
    private static final float[] RAMP_STEPS = {0.1f, 0.15f, 0.35f, 0.65f, 1.0f};
    /**
     * Unlike the other tables, these steps fall from about 0.611 to 0.333.
     */
    private static final float[] FALL_STEPS = {0.6111111f, 0.5555556f, 0.44444445f, 0.3888889f, 0.33333334f};
    private static final float[] FULL_STEPS = {0.5f, 0.625f, 0.75f, 0.875f, 1.0f};

    /**
     * Maps a step linearly onto the range from 0 to strength: index 2, strength 50 and
     * SHRINK_STEPS give 0.35 * 50 = 17.5. When MathUtils.isInRange rejects the index, the result
     * is 0.
     */
    private static float scaleByTable(int index, float strength, float[] table) {
        if (MathUtils.isInRange(index, 5)) {
            return table[index] * (strength - 0.0f) + 0.0f;
        }
        return 0.0f;
    }

    /**
     * tableIndex picks the table: 0 is FALL_STEPS, 1 is FULL_STEPS, any other value gives 0.
     * Example: step 1, tableIndex 1, max 80 gives 0.625 * 80 = 50.
     */
    private static float scaleByStep(int step, int tableIndex, float max) {
        if (MathUtils.isInRange(step, 4)) {
            float[] table;
            switch (tableIndex) {
                case 0:
                    table = FALL_STEPS;
                    break;
                case 1:
                    table = FULL_STEPS;
                    break;
                default:
                    return 0.0f;
            }
            return table[step] * (max - 0.0f) + 0.0f;
        }
        return 0.0f;
    }

    /**
     * Field 1 gives 0.4 for tp 0 and 0.2 otherwise. Any other field gives 0.7 only for tp 0 with
     * index 1, and 0.4 in every other case.
     */
    public static float growFactor(int field, int tp, int index) {
        switch (field) {
            case 1:
                switch (tp) {
                    case 0:
                        return GROW_STEPS[2];
                    default:
                        return GROW_STEPS[1];
                }
            default:
                switch (tp) {
                    case 0:
                        switch (index) {
                            case 1:
                                return GROW_STEPS[3];
                            case 2:
                                return GROW_STEPS[2];
                            default:
                                return GROW_STEPS[2];
                        }
                    default:
                        return GROW_STEPS[2];
                }
        }
    }

    /**
     * Reads the strength range currently held in ToolValues; with a range of 20, mode 0 gives 2.0
     * and every other mode gives 0.
     */
    public static float startScale(int mode) {
        switch (mode) {
            case 0:
                return ToolValues.getStrengthRange() * START_STEPS[1];
            default:
                return 0.0f;
        }
    }

    /**
     * The field kind of index picks the branch, group picks the table and tp is the step within
     * it. Example: kind 3, group 0, tp 2 and max 40 give 0.35 * 40 = 14. Groups with no table, and
     * kinds 7 to 13, give 0.
     */
    public static float frameScale(LayerStack stack, int index, int group, int tp, float max) {
        switch (ToolTypes.getFieldKind(index)) {
            case 0:
                return scaleByTable(tp, max, SHRINK_STEPS);
            case 1:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, SHRINK_STEPS);
                    default:
                        return 0.0f;
                }
            case 2:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, SHRINK_STEPS);
                    default:
                        return 0.0f;
                }
            case 3:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, RAMP_STEPS);
                    default:
                        return 0.0f;
                }
            case 4:
                switch (group) {
                    case 0:
                        return scaleByStep(tp, 0, max);
                    default:
                        return 0.0f;
                }
            case 5:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, SHRINK_STEPS);
                    case 1:
                        return scaleByStep(tp, 1, max);
                    default:
                        return 0.0f;
                }
            case 6:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, SHRINK_STEPS);
                    case 1:
                        return scaleByStep(tp, 1, max);
                    default:
                        return 0.0f;
                }
            case 14:
            case 15:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, GROW_STEPS);
                    case 1:
                        return scaleByTable(tp, max, GROW_STEPS);
                    default:
                        return 0.0f;
                }
            case 16:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, GROW_STEPS);
                    default:
                        return 0.0f;
                }
            case 17:
                // For kind 17 the layer must be a SpriteState. Group 2 with START_STEPS is offered
                // only when its frames count is 0.
                SpriteState spriteState = (SpriteState) stack.getLayer(index);
                switch (spriteState.frames) {
                    case 0:
                        switch (group) {
                            case 0:
                                return scaleByTable(tp, max, GROW_STEPS);
                            case 1:
                                return scaleByTable(tp, max, GROW_STEPS);
                            case 2:
                                return scaleByTable(tp, max, START_STEPS);
                            default:
                                return 0.0f;
                        }
                    default:
                        switch (group) {
                            case 0:
                                return scaleByTable(tp, max, GROW_STEPS);
                            case 1:
                                return scaleByTable(tp, max, GROW_STEPS);
                            default:
                                return 0.0f;
                        }
                }
            case 18:
                switch (group) {
                    case 0:
                        return scaleByTable(tp, max, GROW_STEPS);
                    default:
                        return 0.0f;
                }
            default:
                return 0.0f;
        }
    }

    /**
     * Returns the first step whose entry is at least scale over max, with a tolerance of 0.0001 to
     * absorb float rounding; a ratio above every entry returns 4. Example: scale 17.5, max 50 and
     * SHRINK_STEPS give a ratio of 0.35, so the result is 2, the step that scaleByTable turns back
     * into 17.5.
     */
    public static int findLevel(float scale, float max, float[] table) {
        float ratio = MathUtils.safeDivide(scale - 0.0f, max - 0.0f);
        for (int i = 0; i < 5; i++) {
            if (ratio <= table[i] + 1.0E-4f) {
                return i;
            }
        }
        return 4;
    }

    public static int findLevelByMode(float scale, int tp, float max) {
        switch (tp) {
            case 0: {
                // Half is added to the ratio before the search. Example: scale 0.4 and max 4 give
                // 0.6, which passes no entry from 4 down to 1 and stops at step 0 (0.611). A sum
                // above 0.611 matches nothing and falls through to 0.
                float ratio = MathUtils.safeDivide(scale - 0.0f, max - 0.0f) + 0.5f;
                // FALL_STEPS is descending, so search from the last entry backwards
                for (int i = 4; i >= 0; i--) {
                    if (ratio <= FALL_STEPS[i] + 1.0E-4f) {
                        return i;
                    }
                }
                break;
            }
            case 1: {
                // Example: scale 10 and max 80 give 0.125 + 0.5 = 0.625, so the result is step 1.
                // A sum above 1.0 matches nothing and gives 0.
                float ratio = MathUtils.safeDivide(scale - 0.0f, max - 0.0f) + 0.5f;
                for (int i = 0; i < 5; i++) {
                    if (ratio <= FULL_STEPS[i] + 1.0E-4f) {
                        return i;
                    }
                }
                break;
            }
            default:
                return 0;
        }
        return 0;
    }

    /**
     * Each of these getters returns the table array itself, not a copy, so any write through it
     * changes the steps every method in this class uses.
     */
    public static float[] getShrinkSteps() {
        return SHRINK_STEPS;
    }

    public static float[] getGrowSteps() {
        return GROW_STEPS;
    }

    public static float[] getRampSteps() {
        return RAMP_STEPS;
    }

    /**
     * Scales the current density range in ToolValues by a grow step. Field 1 gives 0.4 for group 0
     * and 0.7 otherwise. Other fields give 0.2 only for group 0 with level 1, and 0.4 otherwise.
     * Example: a range of 10 with field 0, group 0 and level 1 gives 2.
     */
    public static float densityFactor(int field, int group, int level) {
        switch (field) {
            case 1: {
                float density = ToolValues.getDensityRange() * GROW_STEPS[3];
                if (group != 0) {
                    return density;
                }
                return ToolValues.getDensityRange() * GROW_STEPS[2];
            }
            default:
                ToolValues.getDensityRange();
                switch (group) {
                    case 0:
                        switch (level) {
                            case 1:
                                return ToolValues.getDensityRange() * GROW_STEPS[1];
                            case 2:
                                return ToolValues.getDensityRange() * GROW_STEPS[2];
                            default:
                                return ToolValues.getDensityRange() * GROW_STEPS[2];
                        }
                    default:
                        switch (level) {
                            case 1:
                                return ToolValues.getDensityRange() * GROW_STEPS[2];
                            case 2:
                                return ToolValues.getDensityRange() * GROW_STEPS[2];
                            default:
                                return ToolValues.getDensityRange() * GROW_STEPS[2];
                        }
                }
        }
    }

    /**
     * Like the other random methods below, this one multiplies a range in ToolValues by a fixed
     * table entry, so it gives the same result until that range changes.
     */
    public static float randomShrink() {
        return ToolValues.getStrengthRange() * SHRINK_STEPS[2];
    }

    public static float randomFall() {
        // Example: in updateAnimation with max 100 and t 1 the softness range is 25, so the frame
        // size is 25 * 0.35 = 8.75.
        return ToolValues.getSoftnessRange() * SHRINK_STEPS[2];
    }

    public static float randomFull() {
        return ToolValues.getContrastRange() * SHRINK_STEPS[2];
    }

    public static float initialAngle() {
        // A fixed 0.35 * 15 = 5.25; it does not read the rotation range that updateAnimation sets.
        return RAMP_STEPS[2] * 15.0f;
    }

    public static float randomAngle() {
        // A fixed 0.5556 * 90 - 45, which comes to 5.0.
        return (FALL_STEPS[1] * 90.0f) - 45.0f;
    }

    public static float randomStart() {
        return ToolValues.getTiltRange() * SHRINK_STEPS[2];
    }

    public static float randomSpawn() {
        return ToolValues.getShearRange() * SHRINK_STEPS[2];
    }

    public static float randomGrow() {
        // With the horizontal range of 0.1 * max set in updateAnimation, max 100 gives 10 * 0.2 =
        // 2.
        return ToolValues.getHorizontalRange() * GROW_STEPS[1];
    }

    public static float randomSpin() {
        return ToolValues.getVerticalRange() * GROW_STEPS[1];
    }

    public static float randomBounce() {
        return ToolValues.getSizeRange() * GROW_STEPS[1];
    }

    public static float randomDrift() {
        return ToolValues.getSizeRange3() * GROW_STEPS[1];
    }

    /**
     * Visits all 49 field indices. In each one, a ToolValues range is set first and the getter
     * that reads it is called after. t halves these ranges when dur is 1. 0.5 of areaWidth and of
     * areaHeight is the center. Example, kind 0 with max 100 and t 1:
     * strength 100 * 0.333 * 0.333 = 11.09, and alpha = 11.09 * 0.35 = 3.88.
     */
    public static void updateAnimation(LayerStack stack, int areaWidth, int areaHeight, int tp, float max, float baseScale, int dur) {
        // scale is the float ratio of tp to max; tp 50 and max 100 give 0.5, and the later values
        // divide by it, so 2 / 0.5 = 4 for the horizontal value.
        float t = dur == 1 ? 0.5f : 1.0f;
        float scale = tp / max;
        for (int i = 0; i < 49; i++) {
            switch (ToolTypes.getFieldKind(i)) {
                // Every case writes its ToolValues range before calling the getter that reads it.
                // Calling the getter first would size the layer from the range left by an earlier
                // call.
                case 0:
                    ToolValues.setScaleMain(baseScale * 0.333f * 0.333f * t);
                    ToolValues.setStrengthRange(max * 0.333f * 0.333f * t);
                    stack.baseLayer.m00 = randomShrink();
                    break;
                case 1:
                    ToolValues.setSoftnessRange(0.25f * max * t);
                    float randomFall = randomFall();
                    stack.frameLayer.stroke = 5.0f;
                    stack.frameLayer.width = randomFall;
                    stack.frameLayer.height = randomFall;
                    stack.frameLayer.centerX = areaWidth * 0.5f;
                    stack.frameLayer.centerY = areaHeight * 0.5f;
                    break;
                case 2:
                    ToolValues.setContrastRange(0.25f * max * 2.0f * t);
                    float randomFull = randomFull();
                    stack.maskLayer.stroke = 5.0f;
                    stack.maskLayer.width = randomFull;
                    stack.maskLayer.height = randomFull;
                    stack.maskLayer.centerX = areaWidth * 0.5f;
                    stack.maskLayer.centerY = areaHeight * 0.5f;
                    break;
                case 3:
                    ToolValues.setRotationRange(15.0f * t);
                    stack.shadowLayer.stroke = initialAngle();
                    stack.shadowLayer.detail = 5.0f;
                    stack.shadowLayer.centerX = areaWidth * 0.5f;
                    stack.shadowLayer.centerY = areaHeight * 0.5f;
                    break;
                case 4:
                    ToolValues.setAngle(45.0f * t);
                    stack.glowLayer.stroke = randomAngle();
                    stack.glowLayer.detail = 5.0f;
                    stack.glowLayer.centerX = areaWidth * 0.5f;
                    stack.glowLayer.centerY = areaHeight * 0.5f;
                    break;
                case 5:
                    // This has one more factor of 0.5 than the shear range below. With max 100 and
                    // t 1 the tilt range is 8.325, so top and right become 2.914, against 5.83 for
                    // the tint layer.
                    ToolValues.setTiltRange(0.333f * max * 0.5f * t * 0.5f);
                    ToolValues.setScaleInner(0.333f * baseScale * 0.5f);
                    stack.gradientLayer.left = 0.0f;
                    stack.gradientLayer.top = randomStart();
                    stack.gradientLayer.right = stack.gradientLayer.top;
                    break;
                case 6:
                    ToolValues.setShearRange(0.333f * max * 0.5f * t);
                    ToolValues.setScaleOuter(0.333f * baseScale * 0.5f);
                    stack.tintLayer.left = 0.0f;
                    stack.tintLayer.top = randomSpawn();
                    stack.tintLayer.right = stack.tintLayer.top;
                    break;
                case 14:
                    CircleShape circleShape = (CircleShape) stack.getLayer(i);
                    ToolValues.setHorizontalRange(0.1f * max);
                    ToolValues.setHorizontalValue(MathUtils.safeDivide(2.0f, scale));
                    circleShape.centerY = areaWidth * 0.5f;
                    circleShape.radius = areaHeight * 0.5f;
                    float randomGrow = randomGrow();
                    circleShape.width = randomGrow;
                    circleShape.height = randomGrow;
                    break;
                case 15:
                    CircleShape circleShape2 = (CircleShape) stack.getLayer(i);
                    ToolValues.setVerticalRange(0.1f * max);
                    ToolValues.setVerticalValue(MathUtils.safeDivide(3.0f, scale));
                    circleShape2.centerY = areaWidth * 0.5f;
                    circleShape2.radius = areaHeight * 0.5f;
                    float randomSpin = randomSpin();
                    circleShape2.width = randomSpin;
                    circleShape2.height = randomSpin;
                    break;
                case 16:
                    CircleShape circleShape3 = (CircleShape) stack.getLayer(i);
                    ToolValues.setSizeRange(0.1f * max);
                    ToolValues.setSizeValue(MathUtils.safeDivide(3.0f, scale));
                    circleShape3.centerY = areaWidth * 0.5f;
                    circleShape3.radius = areaHeight * 0.5f;
                    float randomBounce = randomBounce();
                    circleShape3.width = randomBounce;
                    circleShape3.height = randomBounce;
                    break;
                case 17:
                    SpriteState spriteState = (SpriteState) stack.getLayer(i);
                    // Only the last two digits of the blur suffix count, so 1201 gives level 1.
                    int level = ToolTypes.getBlurSuffix(i) % 100;
                    float growth = growFactor(spriteState.phase, spriteState.frames, level);
                    float density = densityFactor(spriteState.phase, spriteState.frames, level);
                    float start = startScale(spriteState.frames);
                    // The sprite size is raised to at least 10 / scale. Example: max 100 and scale
                    // 0.5 give a size range of 7.5; a growth of 0.4 makes 3.0, which is below 20,
                    // so scaleY and angle become 20.
                    float minSize = MathUtils.safeDivide(10.0f, scale);
                    ToolValues.setSizeRange2(0.075f * max);
                    ToolValues.setSizeValue2(minSize);
                    spriteState.y = areaWidth * 0.5f;
                    spriteState.scaleX = areaHeight * 0.5f;
                    spriteState.scaleY = ToolValues.getSizeRange2() * growth;
                    spriteState.angle = ToolValues.getSizeRange2() * growth;
                    if (spriteState.scaleY < minSize) {
                        spriteState.scaleY = minSize;
                        spriteState.angle = spriteState.scaleY;
                    }
                    spriteState.speed = density;
                    if (spriteState.frames != 0) {
                        break;
                    } else {
                        // The duration comes from startScale and so from the strength range set
                        // for kind 0. It is written only when frames is 0; other sprites keep
                        // their previous duration.
                        spriteState.duration = start;
                        break;
                    }
                case 18:
                    ItemState itemState = (ItemState) stack.getLayer(i);
                    ToolValues.setSizeRange3(0.1f * max);
                    ToolValues.setSizeValue3(MathUtils.safeDivide(10.0f, scale));
                    itemState.y = areaWidth * 0.5f;
                    itemState.scaleX = areaHeight * 0.5f;
                    float randomDrift = randomDrift();
                    itemState.angle = randomDrift;
                    itemState.scaleY = randomDrift;
                    break;
            }
        }
    }

    /**
     * Resets to a centred offset of 0.5 on both axes, a scale of 1, and no skew or rotation.
     */
    public static void resetParams(Transform transform) {
        transform.offsetX = 0.5f;
        transform.offsetY = 0.5f;
        transform.scale = 1.0f;
        transform.skewX = 0.0f;
        transform.skewY = 0.0f;
        transform.rotation = 0.0f;
    }

    /**
     * The pieces are laid out over areaWidth by areaHeight. tp * 0.2 is the common strength.
     */
    public static void layoutPieces(EffectSet set, int areaWidth, int areaHeight, float tp) {
        // The shorter side sets the circle's radius, so a 400 by 300 area gives 150.
        float min = Math.min((float) areaWidth, (float) areaHeight);
        float halfWidth = areaWidth * 0.5f;
        float halfHeight = areaHeight * 0.5f;
        set.outline.setValues(1.0f, 0.0f, 0.0f, areaWidth, areaHeight, 0.0f);
        set.stroke.setValues(1.0f, 0.0f, 0.0f, areaWidth, areaHeight, 0.0f);
        set.glow.setValues(tp * 0.2f, 0.0f, 0.0f, areaWidth, areaHeight, 0.0f);
        set.circle.alpha = 1.0f;
        set.circle.softness = tp * 0.2f;
        set.circle.radius = 0.5f * min;
        set.circle.angle = 0.0f;
        set.circle.centerX = halfWidth;
        set.circle.centerY = halfHeight;
        set.circle.mode = 0;
        set.oval.alpha = 1.0f;
        set.oval.strength = tp * 0.2f;
        set.oval.centerX = halfWidth;
        set.oval.centerY = halfHeight;
        set.oval.angle = 0.0f;
        set.oval.radiusX = halfWidth;
        set.oval.radiusY = halfHeight;
        set.oval.mode = 0;
        // Both boxes are inset by 5% on each side and span 90%, so a 400 by 300 area gives origin
        // 20, 15 and size 360 by 270.
        set.rect.setValues(tp * 0.2f, areaWidth * 0.05f, areaHeight * 0.05f, areaWidth * 0.9f, areaHeight * 0.9f, 0.0f);
        set.blur.setValues(tp * 0.2f, areaWidth * 0.05f, areaHeight * 0.05f, areaWidth * 0.9f, areaHeight * 0.9f, 0.05f);
        // Offsets and sizes come from areaWidth on both axes. A 400 by 300 area places the mask at
        // 100, 50 with size 200 by 200, and the tint at 0, -50 with size 400 by 400.
        set.mask.setValues(0.0f, halfWidth - (0.25f * areaWidth), halfHeight - (0.25f * areaWidth), 0.5f * areaWidth, areaWidth * 0.5f, 0.0f);
        set.tint.setValues(0.0f, halfWidth - (0.5f * areaWidth), halfHeight - (0.5f * areaWidth), areaWidth, areaWidth, 0.0f);
    }
}
