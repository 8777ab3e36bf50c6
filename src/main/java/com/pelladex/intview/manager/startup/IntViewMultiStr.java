package com.pelladex.intview.manager.startup;

public class IntViewMultiStr
{
	public static void main(String[] args)
	{
		// Session number and user are the arguments, the encoded password comes in the environment
		// (INTVIEW_PASSWORD); with fewer arguments any that were given are ignored and session 1
		// starts with no credentials.
		if(args.length>1)
			localInit(args[0], args[1], System.getenv("INTVIEW_PASSWORD"));
		else
			localInit("1", null, null);
	}
	
	private static void localInit(String sessNo, String user, String pwd)
	{
		try{
			// A non-numeric session number throws NumberFormatException here, which ends the
			// process with status 1.
			new IntViewClnStrInt(Integer.parseInt(sessNo), user, pwd);
		}catch(Exception ex){
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
