/*
 * Creates a fixed set of shape, sprite and item objects with preset values and indexes 49 of them
 * by slot number, so other code can fetch, compare, test and copy them by index. getLayer is the
 * one lookup behind the comparison and flag tests, and it returns null outside the slot range.
 * copyTo walks every slot index and lets ToolTypes.getFieldKind choose what to copy into another
 * stack, so that kind table, the slot layout and the casts in copyTo must agree. SLOT_TABLE is a
 * static int table that getSlotTable exposes.
 */
package jp.eltabex.android.settings;

import jp.eltabex.android.model.shape.BoxShape;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.MatrixShape;
import jp.eltabex.android.model.shape.RectangleShape;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.SquareShape;
import jp.eltabex.android.util.MathUtils;

public final class LayerStack {
	/**
	 * Has 49 entries, the same count as layerSlots.
	 */
	private static final int[] SLOT_TABLE = new int[] { 1, 3, 3, 3, 3, 3, 192, 336, 336, 73, 73, 73, 73, 73, 73, 72, 72, 72, 72, 72, 72, 208, 208, 208, 208, 208, 208, 208, 208, 208, 208, 208, 336, 336, 336, 336, 336, 336, 336, 336, 336, 336, 336, 336, 224, 224, 224, 224, 224 };
	public final MatrixShape baseLayer;
	/**
	 * overlayLayer and frameLayer get no slot; copyTo reaches them only through kinds 7 and 1.
	 */
	public final MatrixShape overlayLayer;
	public final BoxShape gradientLayer;
	public final BoxShape tintLayer;
	public final RectangleShape frameLayer;
	public final RectangleShape maskLayer;
	public final SquareShape shadowLayer;
	public final SquareShape glowLayer;
	public final CircleShape circleA;
	public final CircleShape circleB;
	public final CircleShape circleC;
	public final CircleShape circleD;
	public final CircleShape circleE;
	public final SpriteState sprite1;
	public final SpriteState sprite2;
	public final SpriteState sprite3;
	public final SpriteState sprite4;
	public final SpriteState sprite5;
	public final SpriteState sprite6;
	public final SpriteState sprite7;
	public final SpriteState sprite8;
	public final SpriteState sprite9;
	public final SpriteState sprite10;
	public final SpriteState sprite11;
	public final SpriteState sprite12;
	/**
	 * item12, item14, item19 and item21 are configured but get no slot, so getLayer and copyTo
	 * never reach them.
	 */
	public final ItemState item1;
	public final ItemState item2;
	public final ItemState item3;
	public final ItemState item4;
	public final ItemState item5;
	public final ItemState item6;
	public final ItemState item7;
	public final ItemState item8;
	public final ItemState item9;
	public final ItemState item10;
	public final ItemState item11;
	public final ItemState item12;
	public final ItemState item13;
	public final ItemState item14;
	public final ItemState item15;
	public final ItemState item16;
	public final ItemState item17;
	public final ItemState item18;
	public final ItemState item19;
	public final ItemState item20;
	public final ItemState item21;
	public final ItemState item22;
	public final ItemState item23;
	public final ItemState item24;
	public final ItemState item25;
	public final ItemState item26;
	public final ItemState item27;
	public final ItemState item28;
	public final ItemState item29;
	public final ItemState item30;
	/**
	 * Holds the same objects as the fields, so a change made through a field shows through
	 * getLayer, and the reverse.
	 */
	private final Shape[] layerSlots;

	/**
	 * Creates every object, fills the slots, then applies presets; the fields are final, so these
	 * instances last as long as the stack.
	 */
	public LayerStack() {
		this.baseLayer = new MatrixShape();
		this.overlayLayer = new MatrixShape();
		this.gradientLayer = new BoxShape();
		this.tintLayer = new BoxShape();
		this.frameLayer = new RectangleShape();
		this.maskLayer = new RectangleShape();
		this.shadowLayer = new SquareShape();
		this.glowLayer = new SquareShape();
		this.circleA = new CircleShape();
		this.circleB = new CircleShape();
		this.circleC = new CircleShape();
		this.circleD = new CircleShape();
		this.circleE = new CircleShape();
		this.sprite1 = new SpriteState();
		this.sprite2 = new SpriteState();
		this.sprite3 = new SpriteState();
		this.sprite4 = new SpriteState();
		this.sprite5 = new SpriteState();
		this.sprite6 = new SpriteState();
		this.sprite7 = new SpriteState();
		this.sprite8 = new SpriteState();
		this.sprite9 = new SpriteState();
		this.sprite10 = new SpriteState();
		this.sprite11 = new SpriteState();
		this.sprite12 = new SpriteState();
		this.item1 = new ItemState();
		this.item2 = new ItemState();
		this.item3 = new ItemState();
		this.item4 = new ItemState();
		this.item5 = new ItemState();
		this.item6 = new ItemState();
		this.item7 = new ItemState();
		this.item8 = new ItemState();
		this.item9 = new ItemState();
		this.item10 = new ItemState();
		this.item11 = new ItemState();
		this.item12 = new ItemState();
		this.item13 = new ItemState();
		this.item14 = new ItemState();
		this.item15 = new ItemState();
		this.item16 = new ItemState();
		this.item17 = new ItemState();
		this.item18 = new ItemState();
		this.item19 = new ItemState();
		this.item20 = new ItemState();
		this.item21 = new ItemState();
		this.item22 = new ItemState();
		this.item23 = new ItemState();
		this.item24 = new ItemState();
		this.item25 = new ItemState();
		this.item26 = new ItemState();
		this.item27 = new ItemState();
		this.item28 = new ItemState();
		this.item29 = new ItemState();
		this.item30 = new ItemState();
		// Slot order is not field order: circleD sits at 8, circleE at 37 and circleC at 39, and
		// the item run skips numbers. getLayer, the isLayer checks and copyTo all depend on this
		// mapping.
		this.layerSlots = new Shape[49];
		// Classes by slot are MatrixShape at 0, RectangleShape at 1, BoxShape at 2 and 3, and
		// SquareShape at 4 and 5. CircleShape sits at 6, 7, 8, 37 and 39, SpriteState at 9 to 20,
		// and ItemState at every other slot from 21 to 48.
		this.layerSlots[0] = this.baseLayer;
		this.layerSlots[1] = this.maskLayer;
		this.layerSlots[2] = this.gradientLayer;
		this.layerSlots[3] = this.tintLayer;
		this.layerSlots[4] = this.shadowLayer;
		this.layerSlots[5] = this.glowLayer;
		this.layerSlots[6] = this.circleA;
		this.layerSlots[7] = this.circleB;
		this.layerSlots[8] = this.circleD;
		this.layerSlots[9] = this.sprite1;
		this.layerSlots[10] = this.sprite2;
		this.layerSlots[11] = this.sprite3;
		this.layerSlots[12] = this.sprite4;
		this.layerSlots[13] = this.sprite5;
		this.layerSlots[14] = this.sprite6;
		this.layerSlots[15] = this.sprite7;
		this.layerSlots[16] = this.sprite8;
		this.layerSlots[17] = this.sprite9;
		this.layerSlots[18] = this.sprite10;
		this.layerSlots[19] = this.sprite11;
		this.layerSlots[20] = this.sprite12;
		this.layerSlots[21] = this.item1;
		this.layerSlots[22] = this.item2;
		this.layerSlots[23] = this.item3;
		this.layerSlots[24] = this.item4;
		this.layerSlots[25] = this.item5;
		this.layerSlots[26] = this.item6;
		this.layerSlots[27] = this.item7;
		this.layerSlots[28] = this.item8;
		this.layerSlots[29] = this.item9;
		this.layerSlots[30] = this.item10;
		this.layerSlots[31] = this.item11;
		this.layerSlots[32] = this.item13;
		this.layerSlots[33] = this.item15;
		this.layerSlots[34] = this.item16;
		this.layerSlots[35] = this.item17;
		this.layerSlots[36] = this.item18;
		this.layerSlots[37] = this.circleE;
		this.layerSlots[38] = this.item20;
		this.layerSlots[39] = this.circleC;
		this.layerSlots[40] = this.item22;
		this.layerSlots[41] = this.item23;
		this.layerSlots[42] = this.item24;
		this.layerSlots[43] = this.item25;
		this.layerSlots[44] = this.item26;
		this.layerSlots[45] = this.item27;
		this.layerSlots[46] = this.item28;
		this.layerSlots[47] = this.item29;
		this.layerSlots[48] = this.item30;
		// These are fixed presets; circleB and circleD share one order value, and circleC and
		// circleE share another.
		this.circleA.order = 0;
		this.circleB.order = -16777216;
		this.circleC.order = -1;
		this.circleD.order = -16777216;
		this.circleE.order = -1;
		// These objects already sit in layerSlots, so the slots see the presets without being
		// reassigned.
		this.sprite1.reset(9, 0, 1, 0, 0.25F);
		this.sprite2.reset(10, 1, 1, 0, 0.25F);
		this.sprite3.reset(15, 0, 1, 0, 0.25F);
		this.sprite4.reset(15, 0, 4, 0, 0.25F);
		this.sprite5.reset(10, 1, 4, 0, 0.25F);
		this.sprite6.reset(30, 2, 4, 0, 0.25F);
		this.sprite7.reset(6, 0, 1, -1, 0.0F);
		this.sprite8.reset(0, 0, 1, -1, 0.0F);
		this.sprite9.reset(15, 0, 1, -1, 0.0F);
		this.sprite10.reset(9, 0, 4, -1, 0.0F);
		this.sprite11.reset(16, 1, 4, -1, 0.0F);
		this.sprite12.reset(30, 2, 4, -1, 0.0F);
		// item1 to item5 share 2, 0, -3 as their second to fourth arguments, and item26 to item30
		// all use 10 as the second. item12 to item18 and item19 to item25 run through the same
		// argument pattern, differing only in the sixth argument.
		this.item1.configure(19, 2, 0, -3, 2, 0, 0.0F, 0);
		this.item2.configure(21, 2, 0, -3, 2, 0, 0.0F, 0);
		this.item3.configure(20, 2, 0, -3, 2, 0, 0.0F, 0);
		this.item4.configure(22, 2, 0, -3, 2, 0, 90.0F, 2);
		this.item5.configure(23, 2, 0, -3, 2, 0, 90.0F, 2);
		this.item6.configure(0, 1, 0, 1, 1, 0, 90.0F, 2);
		this.item7.configure(1, 0, 0, 1, 2, 0, 0.0F, 2);
		this.item8.configure(8, 1, 0, 0, 1, 0, 0.0F, 2);
		this.item9.configure(9, 0, 0, 1, 1, 0, 90.0F, 2);
		this.item10.configure(10, 0, 0, 1, 2, 0, 90.0F, 2);
		this.item11.configure(2, 0, 0, 1, 2, 0, 90.0F, 2);
		this.item12.configure(3, 0, 1, 0, 0, -16777216, 0.0F, 2);
		this.item13.configure(0, 1, 1, 1, 1, -16777216, 90.0F, 2);
		this.item14.configure(0, 0, 1, 0, 0, -16777216, 0.0F, 2);
		this.item15.configure(1, 0, 1, 1, 2, -16777216, 0.0F, 2);
		this.item16.configure(2, 0, 1, 1, 2, -16777216, 90.0F, 2);
		this.item17.configure(9, 0, 1, 1, 1, -16777216, 90.0F, 2);
		this.item18.configure(10, 0, 1, 1, 2, -16777216, 90.0F, 2);
		this.item19.configure(3, 0, 1, 0, 0, -1, 0.0F, 2);
		this.item20.configure(0, 1, 1, 1, 1, -1, 90.0F, 2);
		this.item21.configure(0, 0, 1, 0, 0, -1, 0.0F, 2);
		this.item22.configure(1, 0, 1, 1, 2, -1, 0.0F, 2);
		this.item23.configure(2, 0, 1, 1, 2, -1, 90.0F, 2);
		this.item24.configure(9, 0, 1, 1, 1, -1, 90.0F, 2);
		this.item25.configure(10, 0, 1, 1, 2, -1, 90.0F, 2);
		this.item26.configure(0, 10, 0, -3, 2, 0, 90.0F, 2);
		this.item27.configure(18, 10, 0, -2, 2, 0, 0.0F, 2);
		this.item28.configure(1, 10, 0, -2, 2, 0, 0.0F, 2);
		this.item29.configure(9, 10, 0, -2, 2, 0, 90.0F, 2);
		this.item30.configure(2, 10, 0, -2, 2, 0, 90.0F, 2);
	}

	/**
	 * Returns the static array itself, not a copy, so a write through the result changes it for
	 * every caller.
	 */
	public static int[] getSlotTable() {
		return LayerStack.SLOT_TABLE;
	}

	/**
	 * isInRange gets the last index, 48, as its bound; any index it rejects yields null, which the
	 * isLayer checks below turn into false.
	 */
	public final Shape getLayer(int slotIndex) {
		if (MathUtils.isInRange(slotIndex, this.layerSlots.length - 1) == true) {
			return this.layerSlots[slotIndex];
		}

		return null;
	}

	/**
	 * Visits all 49 slots and lets ToolTypes.getFieldKind pick what to copy. Kinds 0 to 7 name
	 * a fixed field whatever the slot index is. Kinds 14 to 18 use the shape in slot i, and every
	 * other kind copies nothing.
	 */
	public final void copyTo(LayerStack other) {
		// The bound is the literal 49, matching layerSlots.length, and slots are visited in index
		// order.
		for (int i = 0; i < 49; i++) {
			switch (ToolTypes.getFieldKind(i)) {
			case 0: {
				this.baseLayer.copyInto(other.baseLayer);
				break;
			}
			case 1: {
				this.frameLayer.copyInto(other.frameLayer);
				break;
			}
			case 2: {
				this.maskLayer.copyInto(other.maskLayer);
				break;
			}
			case 3: {
				this.shadowLayer.copyInto(other.shadowLayer);
				break;
			}
			case 4: {
				this.glowLayer.copyInto(other.glowLayer);
				break;
			}
			case 5: {
				this.gradientLayer.copyInto(other.gradientLayer);
				break;
			}
			case 6: {
				this.tintLayer.copyInto(other.tintLayer);
				break;
			}
			case 7: {
				this.overlayLayer.copyInto(other.overlayLayer);
				break;
			}
			// Both stacks come from the one constructor, so slot i holds the same class in each.
			// This cast fits only slots 6, 7, 8, 37 and 39 and throws ClassCastException
			// elsewhere.
			case 14:
			case 15:
			case 16: {
				((CircleShape)this.getLayer(i)).copyInto((CircleShape)other.getLayer(i));
				break;
			}
			// Only slots 9 to 20 hold a SpriteState.
			case 17: {
				((SpriteState)this.getLayer(i)).copyInto((SpriteState)other.getLayer(i));
				break;
			}
			// The ItemState slots are 21 to 36, 38 and 40 to 48.
			case 18: {
				((ItemState)this.getLayer(i)).copyInto((ItemState)other.getLayer(i));
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	/**
	 * Compares the objects at the same index in both stacks through equalsShape; a null on either
	 * side gives false rather than an exception.
	 */
	public final boolean isLayerSame(LayerStack other, int slotIndex) {
		final Shape first = this.getLayer(slotIndex);
		final Shape second = other.getLayer(slotIndex);
		return first != null && second != null && first.equalsShape(second);
	}

	/**
	 * Tests bit value 1 of the slot's getFlags, and an out-of-range index gives false.
	 */
	public final boolean isLayerVisible(int slotIndex) {
		final Shape layer = this.getLayer(slotIndex);
		return layer != null && (layer.getFlags() & 1) != 0;
	}

	/**
	 * Same lookup as isLayerVisible, testing bit value 2 instead.
	 */
	public final boolean isLayerBlended(int slotIndex) {
		final Shape layer = this.getLayer(slotIndex);
		return layer != null && (layer.getFlags() & 2) != 0;
	}
}
