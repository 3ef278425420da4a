/*
 * Keeps a running sum and count of long values, starting with the constructor's value, and returns
 * their integer average.
 */
package com.ca.apm.extensions.f5.util;

public class Aggregator {
	
	private int count = 1;
	
	private long sum = 0;
	
	public Aggregator(long value) {
		this.sum = value;
	}
	
	public void storeValues(long value) {
		sum += value;
		count = count + 1;
	}
	
	public long average() {
		return (sum)/count ;
	}
	
	@Override
	public String toString() {
		return "Aggregator [count=" + count + ", sum=" + sum + "]";
	}
	
	

}
