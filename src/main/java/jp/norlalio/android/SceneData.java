package jp.norlalio.android;

import android.graphics.Bitmap;

public class SceneData {

	public enum Category {
		Commom("common"), Girl("girl"), Boy("boy"), Free("FREE"), Camera("CAMERA"), Lululolo(
				"lululolo");

		private final String str;

		private Category(String aStr) {
			str = aStr;
		}
	}

	private int id;
	private String name;
	private Category category;

	// The scene picture, and the edge lines drawn over it. Both are of one size.
	private Bitmap colorBm;
	private Bitmap edgeBm;

	public SceneData(int aId, String aName, Category aCategory) {
		id = aId;
		name = aName;
		category = aCategory;
	}

	// The category string names the asset folders and is what onPause stores.
	public static Category str2EnumCategoty(String str) {
		for (Category c : Category.values()) {
			if (c.str.equals(str))
				return c;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public Category getCategory() {
		return category;
	}

	public String getCategoryStr() {
		return category.str;
	}

	public boolean isReady() {
		return colorBm != null && edgeBm != null;
	}

	public Bitmap getColor() {
		return colorBm;
	}

	public Bitmap getEdge() {
		return edgeBm;
	}

	public void setBitmaps(Bitmap aColorBm, Bitmap aEdgeBm) {
		colorBm = aColorBm;
		edgeBm = aEdgeBm;
	}
}
