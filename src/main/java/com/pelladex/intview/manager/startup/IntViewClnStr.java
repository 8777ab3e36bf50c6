package com.pelladex.intview.manager.startup;

public class IntViewClnStr{
	
	public static void main(String[] args){
		new IntViewClnStr();
	}
	
	
	public IntViewClnStr(){
		// Any exception during startup is printed and the JVM exits with status 1, so a failed
		// start is visible to whatever launched the process.
		localInit();
	}
	
	
	private void localInit(){
		try{
			// Session 1 with no user and no password, the same defaults IntViewMultiStr uses when
			// it gets fewer than two arguments.
			new IntViewClnStrInt(1, null, null);
		}catch(Exception ex){
			ex.printStackTrace();
			System.exit(1);
		}
	}
	
	
}
