/*
 * Serializable record of a story category or story, identified by id alone.
 */
package com.rensavan.joke.data;

import java.io.Serializable;

/**
 * 故事分类，或一个分类下的一个故事
 */
public class JokeCategory implements Serializable {
	private static final long serialVersionUID = 3581947702367125430L;

	private int id;
	private int redispk;
	private String title;
	private String picture;

	public JokeCategory(int id) {
		this.id = id;
	}

	/**
	 * Copies every field except id, refreshing this object in place from a newer copy with the
	 * same id.
	 */
	public void replaceJokeCategory(JokeCategory category) {
		redispk = category.getRedispk();
		title = category.getTitle();
		picture = category.getPicUrl();
	}

	public int getId() {
		return id;
	}

	public int getRedispk() {
		return redispk;
	}

	public void setRedispk(int redispk) {
		this.redispk = redispk;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicUrl() {
		return picture;
	}

	public void setPicUrl(String picture) {
		this.picture = picture;
	}

	/**
	 * Two categories are equal when their ids match, and hashCode is the id itself, so sets and
	 * maps of categories ignore title and picture.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof JokeCategory)
			return this.id == ((JokeCategory) o).getId();
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return id;
	}
}
