package test;

import com.sysavio.workflow.util.adi.ADI11Parser;

public class TestADI11Parser {

	public static void main(String[] args){
		
		ADI11Parser adiParser = ADI11Parser.newInstance();
		
		// Windows path; this file must exist locally for the run.
		String xmlFile = "C:\\AMS_Packages\\justPoster\\ADI.XML";
		
		adiParser.load(xmlFile);
		System.out.println("provider="+adiParser.getProvider());
	}
	
}
