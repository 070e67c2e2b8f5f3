/*
 * Derives a trust-store password from the CurrentRandomNumber property in evtkm.properties under
 * the product home. The Base64 value is decoded and hashed with SHA-1, and the first four digest
 * bytes become hex followed by three asterisks. The result is null when the decoded value is blank
 * or "0", or when an exception is caught.
 */
package config;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Properties;

import yes.util.Hex;
import yes.yeseft.util.CommonUtil;

public class TrustStrorePwdConfig {
	public String generateTrustStorePassword(){
		
		String pass=null;
		FileInputStream fis=null;
		String currentRandomNumBase64 = null;
		String currentRandomNumber = null;
		
		try{
			String yespayHome = CommonUtil.getYesPayhome();
		    if(yespayHome == null)
		    {
		        yespayHome = ".";
		    }	    
			DecimalFormat instanceIdFormat = new DecimalFormat ( "00" );
			int instanceId = 0;
			// Because instanceId is fixed at 0, the INSTANCE_00 path is replaced by the home
			// directory itself.
			String propDirectory = yespayHome + "/INSTANCE_"+instanceIdFormat.format(instanceId);
			if ( instanceId ==0) {
				propDirectory = yespayHome;
			} 
			String evtkmPropertyDirectory = propDirectory+"/properties/evtkm.properties";  //input file
			Properties evtkmProp = new Properties();
			try {
				fis = new FileInputStream(evtkmPropertyDirectory);
				evtkmProp.load(fis);
			
			}
			 catch(Exception e) {
			   e.printStackTrace();
			   try{if(fis != null) fis.close();}
			   catch(Exception e1) {}
		     }
				
				
			// A missing property or a failed load gives the default "0".
			currentRandomNumBase64 = evtkmProp.getProperty("CurrentRandomNumber","0");
			
			if(currentRandomNumBase64!=null && !currentRandomNumBase64.trim().equals("")){
				currentRandomNumber = new String(Base64Config.decodeData(currentRandomNumBase64));

			}
			pass=pwdForTrustStore(currentRandomNumber);
			
			
		}
		catch(Exception e){
			System.out.println("Enter in exception(generatePassword)");
		  }finally{
	         try{if(fis != null) fis.close();}
	         catch(Exception e) {}
	        }
		return pass;

	}

	 private String pwdForTrustStore(String currentRandomNum){
		 String pwdStr=null;
		if(currentRandomNum!=null && !currentRandomNum.trim().equals("")  && !currentRandomNum.equals("0")){
			byte[] byArry=SecurityUtils.getHash(currentRandomNum.getBytes(),"SHA-1");
			// Four bytes give eight hex digits, so the password is eleven characters, for example
			// eight digits then ***.
			byte[] fourByte=Hex.copy(byArry, 0, 4);
			String tempStr=Hex.toString(fourByte);
			pwdStr=tempStr+"***";
		}
		 return pwdStr;
	 }
}
