/*
 * Describes a sign as a mutable, Serializable record. It holds an optional publisher, a title, an
 * image reference, two extra text fields, a collect URL and a boolean collect flag. No field is
 * checked, so any of the references may be null.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class Sign implements Serializable {
	/**
	 * Altering this breaks deserialization of Sign objects written earlier.
	 */
	private static final long	serialVersionUID	= 2941415063590061849L;

	private Publisher			publisher;
	private String				title;
	private ImageURL			imageURL;
	private String				extraText1;
	private String				extraText2;
	/**
	 * Plain string with no format check; read and written only through geturlCollect and
	 * seturlCollect.
	 */
	private String				urlCollect;
	private boolean				signCollect;

	/**
	 * References are stored as given, with no checks or copies. A sign may come without a
	 * publisher.
	 */
	public Sign(Publisher publisher, String title, ImageURL imageURL, String extraText1, String extraText2, String urlCollect, boolean signCollect) {
		this.publisher = publisher;
		this.title = title;
		this.imageURL = imageURL;
		this.extraText1 = extraText1;
		this.extraText2 = extraText2;
		this.urlCollect = urlCollect;
		this.signCollect = signCollect;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ImageURL getImageURL() {
		return imageURL;
	}

	public void setImageURL(ImageURL imageURL) {
		this.imageURL = imageURL;
	}

	public String getExtraText1() {
		return extraText1;
	}

	public void setExtraText1(String extraText1) {
		this.extraText1 = extraText1;
	}

	public String getExtraText2() {
		return extraText2;
	}

	public void setExtraText2(String extraText2) {
		this.extraText2 = extraText2;
	}

	/**
	 * Note the lowercase "url" in this accessor pair; callers expecting getUrlCollect will not
	 * find it.
	 */
	public String geturlCollect() {
		return urlCollect;
	}

	public void seturlCollect(String urlCollect) {
		this.urlCollect = urlCollect;
	}

	/**
	 * Boolean accessor uses the "is" prefix, unlike PlaceFavorite's getter.
	 */
	public boolean isSignCollect() {
		return signCollect;
	}

	public void setSignCollect(boolean signCollect) {
		this.signCollect = signCollect;
	}

	@Override
	public String toString() {
		// publisher and imageURL may be null; string concatenation writes those as "null".
		return "Sign [publisher=" + publisher + ", title=" + title + ", imageURL=" + imageURL + ", extraText1=" + extraText1 + ", extraText2=" + extraText2
				+ ", urlCollect=" + urlCollect + ", signCollect=" + signCollect + "]";
	}

}
