/*
 * Carries one event of a place's activity feed as five values set in the constructor; it and all
 * its parts are Serializable, so a whole feed can be written to storage.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

/**
 * One event of a place: who (actor) did what (verb) when (published, UTC), and for poster events
 * the poster (object) and the place (target).
 */
public class PlaceActivityStream implements Serializable {
	private static final long		serialVersionUID	= 1L;

	/**
	 * Kept as the server's text, not parsed here.
	 */
	private String					published;
	private String					verb;
	private Actor					actor;
	private ObjectActivityStream	object;
	private Target					target;

	public PlaceActivityStream(String published, String verb, Actor actor, ObjectActivityStream object, Target target) {
		this.published = published;
		this.verb = verb;
		this.actor = actor;
		this.object = object;
		this.target = target;
	}

	public String getPublished() {
		return published;
	}

	public String getVerb() {
		return verb;
	}

	public Actor getActor() {
		return actor;
	}

	public ObjectActivityStream getObject() {
		return object;
	}

	public Target getTarget() {
		return target;
	}

}
