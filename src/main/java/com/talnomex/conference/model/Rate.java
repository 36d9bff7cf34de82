/*
 * Pairs an id with an int rate value; both can be changed and both are 0 under the no-argument
 * constructor.
 */
package com.talnomex.conference.model;

/**
 * The rate given to one session's panel.
 */
public class Rate {

	int id;
	int rate;

	public Rate() {
		super();
	}

	public Rate(int id, int rate) {
		super();
		this.id = id;
		this.rate = rate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

}
