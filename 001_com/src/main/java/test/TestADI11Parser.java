package test;

import com.sysavio.workflow.util.adi.ADI11Parser;

public class TestADI11Parser {

	public static void main(String[] args){
		
		ADI11Parser adiParser = ADI11Parser.newInstance();
		
		// The ADI file to read: the first argument, else this file, which must exist locally.
		String xmlFile = args.length > 0 ? args[0] : "C:\\AMS_Packages\\justPoster\\ADI.XML";
		
		adiParser.load(xmlFile);
		System.out.println("provider="+adiParser.getProvider());
	}
	
}
