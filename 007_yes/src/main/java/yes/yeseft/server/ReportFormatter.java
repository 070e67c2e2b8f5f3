/*
 * Turns an XML batch report into a fixed-width text receipt and sends it to the terminal printer.
 * The setters for config, yeseft, logger and EVTManager must all be called before GenerateResult,
 * which reads each of them. GenerateResult first parses the text into the shared dom field, reads
 * the batch date and FCR, and turns each Report element into a Report object through getReport,
 * getTextValue and getIntValue. It then writes one block per card scheme, followed by a summary of
 * grand totals, and lays out each label and value pair with MakePrintString.
 */
package yes.yeseft.server;

import java.io.StringReader;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpos.YESEFT;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import config.Configuration;
import yes.yeseft.services.objects.BatchReport;
import yes.yeseft.services.objects.Report;

public class ReportFormatter {
	
	
	    Configuration config;
	     
	    private  int instance ;
		private Logger logger;
		YESEFT yeseft;
		EVTTransactionManager EVTManager;
	    RequestResponseParser requestParser;
	    String lng="";
	    /**
	     * Holds the document from the latest parseXmlString call; GenerateResult reads it straight
	     * after parsing, so calls on one instance must not overlap.
	     */
	    Document dom;
	    String newline="\n";
		String oldpas ="";
		String newpas ="";
		String confirmpas ="";
		String requestString = "";
		boolean flag;
		String confirmationRequest;
		/**
		 * Returned by getReport(); GenerateResult only ever assigns it the empty string.
		 */
		String XMLreport1 = "";
	
	  /**
	   * reportXml is an XML batch report; when it has no ReportDate element nothing is printed and
	   * the method returns after a 3 second pause.
	   */
	  public void  GenerateResult(String reportXml) {
		  parseXmlString(reportXml);
		  if (dom == null) {
			  XMLreport1 = "";
			  return;
		  }
		  final BatchReport MainBatch =new BatchReport();
		  // Width sets both the padded line length and the number of dashes in each rule line; 40
		  // is the value passed to getReceiptWidth.
		  final int  Width = config.getReceiptWidth(40);
		  
		  config.getAvsDetailsMandatory(true);
		  config.getAvsDetailsMandatory(false);
		  Element docEle = dom.getDocumentElement();		
		  // Amounts arrive in minor units and are divided by 100 before formatting, so 12345
		  // prints as "123.45" and 5 as "0.05".
		  final DecimalFormat Amount = new DecimalFormat("0.00");
			
			NodeList n2 = docEle.getElementsByTagName("ReportDate");
											
			 Element e2=(Element)n2.item(0);
		
			 if(e2!=null && !e2.equals("")){
									
				 e2.getNodeName();
					// Only the first ReportDate and FCR elements are read; an empty element has no
					// first child, and a missing FCR leaves e3 null, so either case throws out of
					// GenerateResult.
					String val =e2.getFirstChild().getNodeValue();
					
					NodeList n3 = docEle.getElementsByTagName("FCR");
					Element  e3 = (Element)n3.item(0);
					e3.getNodeName();
					String val2 =e3.getFirstChild().getNodeValue();
					MainBatch.setFCR(val2);
					MainBatch.setReportDate(val);
					new Report();
					
					// getElementsByTagName matches descendants at any depth, in document order, so
					// the array keeps the order of the XML.
					NodeList nl=docEle.getElementsByTagName("Report");
					int relengtn=nl.getLength();
					final Report[] report = new Report[relengtn];
							
					if (nl != null && nl.getLength() > 0) { 
					for (int i = 0; i < nl.getLength(); i++){
				      Element el = (Element) nl.item(i); 
					  	final Report e4= getReport(el);
				      report[i] =e4;
				      // The same array is handed to the batch on each pass, so after the loop it
				      // holds every entry. With no Report elements this call never runs, and the
				      // null check on Result further down covers that case.
				      MainBatch.setReport(report);
				     
				    	}
				      } 

			String name = "robin";
	  
		Report[] Result = new Report[relengtn];	
		Result = MainBatch.getReport();
		Long grandTotalCreditAmount = 0L;
		Long grandTotalCreditCount = 0L;
		Long grandTotalDebitAmount = 0L;
		Long grandTotalDebitCount = 0L;
		
		String SubreportString = "";
		// Report type 0 prints the X-REPORT heading; any other value prints Z-REPORT.
		int type = yeseft.getReportType();
		if(type == 0)
		{
			SubreportString = SubreportString + MessageResource.getMessage("R_X-Report","X-REPORT") +newline;
		}
		else
		{
			SubreportString = SubreportString + MessageResource.getMessage("R_Z-Report","Z-REPORT") +newline;
		}
		if(MainBatch.getFCR() != null)
		{
			SubreportString = SubreportString + MessageResource.getMessage("R_Batch","BATCH") +" "+ MainBatch.getFCR() +newline;
		}
		if(MainBatch.getReportDate() != null)
		{
			// The date must have at least eight characters or substring throws; "12345678" is
			// printed as "12/34/5678".
			String date = MainBatch.getReportDate();
			String datenew = date.substring(0,2);
			datenew = datenew+"/";
			datenew = datenew+date.substring(2,4);
			datenew = datenew+"/";
			datenew = datenew+date.substring(4,8);
			SubreportString = SubreportString + MessageResource.getMessage("R_Date","DATE") +" "+datenew +newline;
		}
		
		for(int j = 0;j<Width;j++)
		{
			SubreportString = SubreportString + "-";
		}
		SubreportString = SubreportString+newline;
		if(Result == null)
		{
			SubreportString = SubreportString + MessageResource.getMessage("R_NoTransactionsincurrentbatch","No OF TRANSACTIONS IN CURRENT BATCH") + MessageResource.getMessage("R_NoTransactionsincurrentbatch1","TOTAL NO OF TRANSACTION IN CURRENT BATCH 1")+ newline;
			XMLreport1 = "";
		}
		for(int i = 0;Result != null && i<Result.length;i++)
		{
			SubreportString = SubreportString+newline;
			SubreportString = SubreportString+Result[i].getCardScheme()+newline;
			// Debit figures are printed as sales and credit figures as refunds.
			double Totaldebit = Result[i].getDebitTotals()/100.0;
			String totaldebit  = Amount.format(Totaldebit);
			
			SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalSaleAmount","TOTAL SALE AMOUNT") ,totaldebit ) + newline;
			int Debitcount = Result[i].getDebitCount();
			String DebitCount1 = ""+Debitcount;
			SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalSaleCount","TOTAL SALE COUNT"),DebitCount1)+newline;
			double Totalcredit = Result[i].getCreditTotals()/100.0;
			String totalcreidt  = Amount.format(Totalcredit);
			SubreportString =SubreportString+MakePrintString(Width,MessageResource.getMessage("R_TotalRefundAmount","TOTAL REFUND AMOUNT"),totalcreidt ) + newline;
			int Creditcount = Result[i].getCreditCount();
			String Creditcount1 = ""+Creditcount;
			SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalRefundCount","TOTAL REFUND COUNT"),Creditcount1 )+ newline;
			
			// Grand totals add up the raw minor-unit ints in Long, so the sum of many schemes
			// cannot overflow int.
			grandTotalCreditAmount += Result[i].getCreditTotals();
			grandTotalCreditCount += Result[i].getCreditCount();
			grandTotalDebitAmount += Result[i].getDebitTotals();
			grandTotalDebitCount += Result[i].getDebitCount();
		}
		
		for(int j = 0;j<Width;j++)
		{
			SubreportString = SubreportString+"-";
		}
		SubreportString = SubreportString+newline;
		SubreportString = SubreportString+newline;
		SubreportString = SubreportString+ MessageResource.getMessage("R_Summary","SUMMARY") + newline;
		double grandTotalDeaount = grandTotalDebitAmount.longValue()/100.0;
		String totaldebitamount = Amount.format(grandTotalDeaount);
		double grandTotalCredaount = grandTotalCreditAmount.longValue()/100.0;
		String totalcreditamount = Amount.format(grandTotalCredaount);
		SubreportString =SubreportString+MakePrintString(Width,MessageResource.getMessage("R_TotalSaleAmount","TOTAL SALE AMOUNT") ,totaldebitamount )+ newline;
		String GrandtotalDebitCount = ""+grandTotalDebitCount;
		SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalSaleCount","TOTAL SALE COUNT"),GrandtotalDebitCount )+newline;
		SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalRefundAmount","TOTAL REFUND AMOUNT"),totalcreditamount ) + newline;
		String GrandtotalCreditCount = ""+grandTotalCreditCount;
		SubreportString =SubreportString+ MakePrintString(Width,MessageResource.getMessage("R_TotalRefundCount","TOTAL REFUND COUNT"),GrandtotalCreditCount ) +newline;
		// A printer failure only prints a stack trace, and the method still returns normally.
		try {
			logger.error("reportString::"+SubreportString);
			EVTManager.printerCommand.printData(SubreportString);
		}catch(Exception e6) {
			e6.printStackTrace();
		}
		
	  }else {
			XMLreport1 = "";
			try {
				Thread.sleep(3000);
			}catch(Exception e5) {}
			return;
		}
	}
	  private void parseXmlString(String Xmlstring){ 
			
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
	  	    DocumentBuilder db = null;

			try {
				// features must be set before the builder is created to take effect
				dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		        // With DOCTYPE declarations disallowed, any report carrying one fails to parse, so
		        // dom ends up null and nothing is printed.
		        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				db = dbf.newDocumentBuilder();
				dom = db.parse(new InputSource(new StringReader(Xmlstring)));
			}catch (Exception pce) {
				// On a parse failure dom is cleared so no earlier document is reused.
				dom = null;
				pce.printStackTrace();
			}

		}
	  
	  /**
	   * Right-aligns str2 by filling the gap with spaces. For width 40, label "TOTAL SALE COUNT"
	   * (16 characters) and value "7", it adds 23 spaces to reach exactly 40 characters. When the
	   * two strings together are at least width long, the value goes on the next line instead.
	   */
	  private String MakePrintString(int width, String str1, String str2) {
		  int Spaceno = 0 ;
		  String space = " ";
		  Spaceno = width-(str1.length()+str2.length());
		 String Result;
		  if(width<=str1.length()+str2.length())
		  {
			  Result = (str1+newline+str2);
		  }else
		  {
			  Result = str1 ;
			  for(int i = 0;i<Spaceno;i++)
			  {
				  Result = Result+space;
			  }
			  Result = Result+str2;
		  }
		return Result;
	}
	

	 
	  private Report getReport(Element empEl)
	  {
		    // Each field comes from the first matching descendant of the Report element.
		    String CradSchema = getTextValue(empEl, "CardScheme");
		    int Creditcount = getIntValue(empEl, "CreditCount");
		    int CreditTotals = getIntValue(empEl, "CreditTotals");
		    int DebitCount = getIntValue(empEl, "DebitCount");
		    int DebitTotals = getIntValue(empEl,"DebitTotals" );

		    Report object = new Report();
		    object.setCardScheme(CradSchema);
		    object.setCreditCount(Creditcount);
		    object.setCreditTotals(CreditTotals);
		    object.setDebitCount(DebitCount);
		    object.setDebitTotals(DebitTotals);
		  
   
		    return object;
	  }
	  
		   /**
		    * Must be set before GenerateResult, which reads the report type from it.
		    */
		   public void setYeseft (YESEFT yeseft) {
			  	this.yeseft= yeseft;
		   }
		   
	public void setLogger(Logger logger) {
		this.logger = logger;
		
	}
	public void setConfig (Configuration config) {
		this.config= config;
	}
	
	/**
	 * Returns the field, not a Report object, despite sharing its name with the private
	 * getReport(Element).
	 */
	public String getReport() {
		
		
		return XMLreport1;
	}
	/**
	 * Supplies the printer command that GenerateResult prints through.
	 */
	public void setEVTManager(EVTTransactionManager EVTManager) {
		this.EVTManager = EVTManager;
	}
	
	private String getTextValue(Element ele, String tagName) {
	      String textVal = null;
	      NodeList nl = ele.getElementsByTagName(tagName);
	      if(nl != null && nl.getLength() > 0) {
	         Element el = (Element)nl.item(0);
	         // An element with no child node, such as an empty tag, makes getFirstChild() return
	         // null and this line throw.
	         textVal = el.getFirstChild().getNodeValue();
	      }

	      return textVal;
	}
	  private int getIntValue(Element ele, String tagName) {
		      // A missing tag yields null, and both null and non-numeric text make parseInt throw
		      // NumberFormatException. Values must fit in an int.
		      return Integer.parseInt(getTextValue(ele,tagName));
		   }

}
