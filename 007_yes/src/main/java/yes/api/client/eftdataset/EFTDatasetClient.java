/*
 * Calls a remote SOAP service for card-payment dataset, hot-list, key, EMV and software data, with
 * each public method sending one request and casting the reply to its response class. At class
 * load, the static blocks build the string table, read endpoint settings from a properties file
 * under the home directory, and set JVM-wide SSL truststore properties. They also register bean
 * (de)serializers for every request and response class in one shared registry. Each method targets
 * the primary endpoint unless the instance's standby flag is set. On failure most methods return
 * null, but several set the flag and retry once on the standby endpoint.
 */
package yes.api.client.eftdataset;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.text.DecimalFormat;
import java.util.Properties;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.util.xml.QName;

import yes.api.client.SOAPClient;
import yes.api.client.SOAPClientException;
import yes.api.parameters.APIRequestParameter;
import yes.api.parameters.APIResponseParameter;
import yes.api.parameters.request.AttendantPINResetRequest;
import yes.api.parameters.request.CtlsEMVConfigurationRequest;
import yes.api.parameters.request.EFTDatasetRequest;
import yes.api.parameters.request.EFTDatasetStatusExRequest;
import yes.api.parameters.request.EFTDatasetStatusKeyRequest;
import yes.api.parameters.request.EFTDatasetStatusRequest;
import yes.api.parameters.request.EFTGetLocationRequest;
import yes.api.parameters.request.EFTGetSoftwareVerRequest;
import yes.api.parameters.request.EFTKeyChangeRequest;
import yes.api.parameters.request.EFTKeyChangeRequestEx;
import yes.api.parameters.request.EFTKeyStatusRequest;
import yes.api.parameters.request.EMVConfigurationRequest;
import yes.api.parameters.request.EMVConfigurationRequestEx;
import yes.api.parameters.request.PEDSoftwareRequest;
import yes.api.parameters.request.TerminalSoftwareRequest;
import yes.api.parameters.response.CtlsEMVConfigurationResponse;
import yes.api.parameters.response.EFTDatasetResponse;
import yes.api.parameters.response.EFTDatasetStatusExResponse;
import yes.api.parameters.response.EFTDatasetStatusKeyResponse;
import yes.api.parameters.response.EFTDatasetStatusResponse;
import yes.api.parameters.response.EFTGetLocationResponse;
import yes.api.parameters.response.EFTGetSoftwareVerResponse;
import yes.api.parameters.response.EFTKeyChangeResponse;
import yes.api.parameters.response.EFTKeyStatusResponse;
import yes.api.parameters.response.EMVConfigurationResponse;
import yes.api.parameters.response.EMVConfigurationResponseEx;
import yes.api.parameters.response.HotCardListResponse;
import yes.api.parameters.response.PEDSoftwareResponse;
import yes.api.parameters.response.TerminalSoftwareResponse;
import yes.yeseft.server.TrustStrorePwd;
import yes.yeseft.util.CommonUtil;

/**
 * All configuration and the mapping registry are static and shared by every instance; only the
 * standby flag is per instance.
 */
public class EFTDatasetClient extends SOAPClient
{
private static final String strings[];
static
   {
   // decodes the string table: each chunk is XOR-masked and the character after it holds the next chunk's length
   String mp[]=new String[101];
   int count=0;
   String data="";
   // The first chunk's length comes from this constant; every later length is read from the data
   // itself.
   int chunkLen=0x1c;
   for(int part=0;part<2;part++)
      {
      // The second part restarts with its own data and its own first chunk length, while count
      // carries on after the first part's entries.
      if(part==1)
         {
         data="";
         chunkLen=0x17;
         }
      int len=data.length();
      int pos=-1;
      while(true)
         {
         // Starting pos at -1 makes this increment land on index 0 for the first chunk; later it
         // steps past the length character. With chunkLen 28: chunk 0 spans 0..27, pos becomes 28,
         // and the char at 28 gives the next length. The next chunk then starts at 29.
         pos++;
         char chrs[]=data.substring(pos,pos+chunkLen).toCharArray();
         for(int xy=0;xy<chrs.length;xy++)
            {
            int mask;
            // The mask depends only on the position within the chunk, cycling through seven values
            // and restarting at every chunk; XOR with the same mask undoes itself.
            switch(xy%7)
               {
               case 0:
                  mask=100;
                  break;
               case 1:
                  mask=49;
                  break;
               case 2:
                  mask=38;
                  break;
               case 3:
                  mask=26;
                  break;
               case 4:
                  mask=77;
                  break;
               case 5:
                  mask=9;
                  break;
               default:
                  mask=10;
                  break;
               }
            chrs[xy]^=mask;
            }
         // Interning makes identical decoded strings share one instance.
         mp[count++]=new String(chrs).intern();
         pos+=chunkLen;
         // The loop ends when the position after a chunk reaches the end of the data, so no length
         // character is read past it.
         if(pos>=len)   break;
         chunkLen=data.charAt(pos);
         }
      }
   strings=mp;
   }
private static SOAPMappingRegistry registry;
private static BeanSerializer beanSer;
private static String namespace;
private static String endpoint;
private static String standByEndpoint;
private boolean _standByMode=false;
public static int w;
/**
 * Runs once from the static block, before initialiseMapping, because the namespace it loads is
 * needed for every QName there. It returns early, leaving the defaults, if the home subdirectory
 * is missing or the endpoint fails the scheme check.
 */
private static synchronized void loadProperties()
   {
   try
      {
      Properties props=new Properties();
      String yesPayHome=CommonUtil.getYesPayhome();
      DecimalFormat df=new DecimalFormat(EFTDatasetClient.strings[37]);
      // A null home is treated as an empty prefix, so the path becomes relative to the working
      // directory.
      if(yesPayHome==null)
         {
         yesPayHome="";
         }
      yesPayHome+=strings[90]+df.format(1);
      File f=new File(yesPayHome);
      // A missing directory leaves namespace and both endpoints at the empty values set in the
      // static block.
      if(f.exists()==false||f.isDirectory()==false)   return;
      String flnm;
      try
         {
         yesPayHome+=strings[51];
         String cnfgflnm;
         if(yesPayHome==null||yesPayHome.equals(""))
            {
            yesPayHome=strings[17];
            cnfgflnm=yesPayHome+strings[21];
            }
         else   cnfgflnm=yesPayHome+strings[100];
         f=new File(cnfgflnm);
         FileInputStream fi=new FileInputStream(f);
         // If the file is missing or unreadable, the catch below only prints a message, props
         // stays empty, and every getProperty then returns null.
         props.load(fi);
         fi=null;
         }
      catch(Exception ex)
         {
         System.err.println(EFTDatasetClient.strings[58]);
         }
      try
         {
         namespace=props.getProperty(EFTDatasetClient.strings[96]);
         endpoint=props.getProperty(EFTDatasetClient.strings[67]);
         standByEndpoint=props.getProperty(EFTDatasetClient.strings[73]);
         // replaceFirst takes a regular expression, so the first argument is matched as a pattern,
         // not as literal text.
         if(endpoint!=null&&endpoint.length()>0&&endpoint.indexOf(EFTDatasetClient.strings[31])<0)
            endpoint=endpoint.replaceFirst(EFTDatasetClient.strings[74],EFTDatasetClient.strings[11]);
         standByEndpoint=props.getProperty(EFTDatasetClient.strings[87]);
         if(standByEndpoint!=null&&standByEndpoint.length()>0&&standByEndpoint.indexOf(EFTDatasetClient.strings[11])<0)
            standByEndpoint=standByEndpoint.replaceFirst(EFTDatasetClient.strings[9],EFTDatasetClient.strings[11]);
         // Truststore and provider setup happen only when the endpoint starts with the expected
         // scheme, compared case-insensitively; a null endpoint from an empty config also returns
         // here.
         if(endpoint==null||!(endpoint.toLowerCase().startsWith(EFTDatasetClient.strings[11])))   return;
         }
      catch(Exception ex)
         {
         // The rethrown exception reaches the outer catch and leaves the static initializer, so
         // class loading fails with ExceptionInInitializerError.
         throw ex;
         }
      System.out.println(EFTDatasetClient.strings[36]+yesPayHome);
      // The truststore password is derived from the same home path used to locate the files.
      TrustStrorePwd pwd=new TrustStrorePwd(yesPayHome);
      String pwd_=pwd.generateTrustStorePassword();
      flnm=yesPayHome+strings[91];
      f=new File(flnm);
      // These are JVM-wide system properties, so they affect every later SSL connection in the
      // process, not only this client's. They are set only when the truststore file exists.
      if(f.exists())
         {
         System.setProperty(strings[76],flnm);
         System.setProperty(strings[20],strings[27]);
         System.setProperty(strings[86],pwd_);
         }
      f=null;
      flnm=yesPayHome+strings[47];
      // Security.addProvider appends the provider at the lowest priority and does nothing if one
      // with the same name is already installed.
      Security.addProvider(new Provider());
      }
   catch(Throwable t)
      {
      // rethrow lets a checked Throwable escape without a throws clause; writing throw here tells
      // the compiler the method ends.
      throw rethrow(t);
      }
   }
/**
 * Each mapTypes pairs an encoding style and a namespace-qualified name with one Java class, using
 * the bean serializer in both directions. Any new request or response class passed to invoke needs
 * its own pair here, or marshalling fails.
 */
private static synchronized void initialiseMapping()
   {
   QName qn=new QName(namespace,strings[97]);
   // The base request class is the only entry registered under a different encoding style from the
   // rest.
   registry.mapTypes(strings[12],qn,APIRequestParameter.class,beanSer,beanSer);
   qn=new QName(namespace,strings[46]);
   registry.mapTypes(strings[63],qn,EFTDatasetRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[99]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[81]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusKeyRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[95]);
   registry.mapTypes(strings[63],qn,APIResponseParameter.class,beanSer,beanSer);
   qn=new QName(namespace,strings[34]);
   registry.mapTypes(strings[63],qn,HotCardListResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[1]);
   registry.mapTypes(strings[63],qn,EFTDatasetResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[28]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[25]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusKeyResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[29]);
   registry.mapTypes(strings[63],qn,EMVConfigurationRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[35]);
   registry.mapTypes(strings[63],qn,EMVConfigurationResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[14]);
   registry.mapTypes(strings[63],qn,AttendantPINResetRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[44]);
   registry.mapTypes(strings[63],qn,TerminalSoftwareResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[16]);
   registry.mapTypes(strings[63],qn,TerminalSoftwareRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[83]);
   registry.mapTypes(strings[63],qn,PEDSoftwareResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[92]);
   registry.mapTypes(strings[63],qn,PEDSoftwareRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[84]);
   registry.mapTypes(strings[63],qn,EFTKeyStatusRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[93]);
   registry.mapTypes(strings[63],qn,EFTKeyStatusResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[10]);
   registry.mapTypes(strings[63],qn,EFTKeyChangeRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[15]);
   registry.mapTypes(strings[63],qn,EFTKeyChangeResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[13]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusExRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[82]);
   registry.mapTypes(strings[63],qn,EFTDatasetStatusExResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[32]);
   registry.mapTypes(strings[63],qn,EFTKeyChangeRequestEx.class,beanSer,beanSer);
   qn=new QName(namespace,strings[50]);
   registry.mapTypes(strings[63],qn,EMVConfigurationRequestEx.class,beanSer,beanSer);
   qn=new QName(namespace,strings[4]);
   registry.mapTypes(strings[63],qn,EMVConfigurationResponseEx.class,beanSer,beanSer);
   qn=new QName(namespace,strings[77]);
   registry.mapTypes(strings[63],qn,EFTGetLocationResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[57]);
   registry.mapTypes(strings[63],qn,EFTGetLocationRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[54]);
   registry.mapTypes(strings[63],qn,EFTGetSoftwareVerRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[52]);
   registry.mapTypes(strings[63],qn,EFTGetSoftwareVerResponse.class,beanSer,beanSer);
   qn=new QName(namespace,strings[68]);
   registry.mapTypes(strings[63],qn,CtlsEMVConfigurationRequest.class,beanSer,beanSer);
   qn=new QName(namespace,strings[64]);
   registry.mapTypes(strings[63],qn,CtlsEMVConfigurationResponse.class,beanSer,beanSer);
   }
/**
 * This block must follow the string-table block, which runs first in textual order, because
 * loadProperties and initialiseMapping read strings.
 */
static
   {
   registry=new SOAPMappingRegistry();
   beanSer=new BeanSerializer();
   namespace="";
   endpoint=
       "";
   standByEndpoint=
       "";
   // Mapping must come after loading, since QNames are built from the namespace the properties
   // supply.
   loadProperties();
   initialiseMapping();
   }
public EFTDatasetClient()
   {
   // The endpoint passed here is whatever loadProperties left: empty if the directory was missing,
   // possibly null if the config lacked it.
   super(endpoint,namespace,registry);
   }
   
/**
Sets Standby Mode on
*/
public void setStandbyMode()
   {
   // The flag stays set for this instance until a method that clears it on standby success runs.
   _standByMode=true;
   }
/**
Gets a List of bad Cards
*/
public HotCardListResponse getHotList()
   {
   HotCardListResponse rslt;
   try
      {
      // No parameter is sent, so null is passed for the value, name and class.
      if(_standByMode==false)
         rslt=(HotCardListResponse)super.invoke(null,null,null,strings[69]);
      else
         rslt=(HotCardListResponse)super.invoke(null,null,null,strings[39],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Get List of bad Cards to be removed and added to existing list
*/
public HotCardListResponse getHotListAdditionsDeletions(int recCount)
   {
   HotCardListResponse rslt;
   try
      {
      // The count is boxed because invoke takes an Object value alongside its declared class.
      Integer intg=new Integer(recCount);
      if(_standByMode==false)
         rslt=(HotCardListResponse)super.invoke(intg,strings[75],Integer.class,strings[0]);
      else
         rslt=(HotCardListResponse)super.invoke(intg,strings[22],Integer.class,strings[66],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Gets dataset for this merchant
*/
public EFTDatasetResponse getMerchantDataset(EFTDatasetRequest mainReq)
   {
   EFTDatasetResponse rslt;
   try
      {
      if(_standByMode==false)
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[38]);
      else
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[78],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Gets dataset for the relevant Issuer for the supplied Card
*/
public EFTDatasetResponse getIssuerDataset(EFTDatasetRequest mainReq)
   {
   EFTDatasetResponse rslt;
   try
      {
      // Same request class and parameter name as the merchant call; only the remote method name
      // differs.
      if(!_standByMode)
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[53]);
      else
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[70],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Gets dataset for the relevant Acquirer for the supplied Card
*/
public EFTDatasetResponse getAcquirerDataset(EFTDatasetRequest mainReq)
   {
   EFTDatasetResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[42]);
      else
         rslt=(EFTDatasetResponse)super.invoke(mainReq,strings[23],EFTDatasetRequest.class,strings[72],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Gets status of a dataset, retrying once on the standby endpoint
*/
public EFTDatasetStatusResponse getEFTDatasetStatus(EFTDatasetStatusRequest mainReq)
   {
   EFTDatasetStatusResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(EFTDatasetStatusResponse)super.invoke(mainReq,strings[8],EFTDatasetStatusRequest.class,strings[55]);
      else
         rslt=(EFTDatasetStatusResponse)super.invoke(mainReq,strings[8],EFTDatasetStatusRequest.class,strings[85],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      // The retry runs with the flag now true, so a second failure returns null and the recursion
      // stops after two attempts. The flag stays true afterwards, so later calls on this instance
      // go to the standby endpoint.
      if(!_standByMode)
         {
         _standByMode=true;
         return getEFTDatasetStatus(mainReq);
         }
      return null;
      }
   }
/**
Gets status of a pin key
*/
public EFTDatasetStatusKeyResponse getEFTDatasetStatusKey(EFTDatasetStatusKeyRequest mainReq)
   {
   EFTDatasetStatusKeyResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(EFTDatasetStatusKeyResponse)super.invoke(mainReq,strings[30],EFTDatasetStatusKeyRequest.class,strings[79]);
      else
         {
         rslt=(EFTDatasetStatusKeyResponse)super.invoke(mainReq,strings[30],EFTDatasetStatusKeyRequest.class,strings[89],standByEndpoint);
         // A standby success clears the flag, so the next call tries the primary again. If the
         // standby call throws, this line is skipped and the flag stays set.
         _standByMode=false;
         }
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      soapExc.printStackTrace();
      logToFile("",soapExc);
      if(!_standByMode)
         {
         _standByMode=true;
         return getEFTDatasetStatusKey(mainReq);
         }
      return null;
      }
   }
/**
Gets EMV parameters data
*/
public EMVConfigurationResponse getEMVConfiguration(EMVConfigurationRequest mainReq)
   {
   EMVConfigurationResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(EMVConfigurationResponse)super.invoke(mainReq,strings[19],EMVConfigurationRequest.class,strings[43]);
      else
         rslt=(EMVConfigurationResponse)super.invoke(mainReq,strings[19],EMVConfigurationRequest.class,strings[43],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Resets an Attendant's PIN
*/
public Boolean doAttendantPINReset(AttendantPINResetRequest mainReq)
   {
   Boolean bool;
   try
      {
      if(!_standByMode)
         bool=super.invokeForBoolean(mainReq,strings[2],AttendantPINResetRequest.class,strings[3]);
      else
         bool=super.invokeForBoolean(mainReq,strings[14],AttendantPINResetRequest.class,strings[49],standByEndpoint);
      return bool;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      // Failure is reported as false, so callers cannot tell a transport error from a false answer
      // from the service.
      return new Boolean(false);
      }
   }
/**
Gets update software for a terminal
*/
public TerminalSoftwareResponse getTerminalSoftware(TerminalSoftwareRequest mainReq)
   {
   TerminalSoftwareResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(TerminalSoftwareResponse)super.invoke(mainReq,strings[33],TerminalSoftwareRequest.class,strings[7]);
      else
         rslt=(TerminalSoftwareResponse)super.invoke(mainReq,strings[33],TerminalSoftwareRequest.class,strings[6],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Gets PED software updates
*/
public PEDSoftwareResponse getPEDSoftware(PEDSoftwareRequest mainReq)
   {
   PEDSoftwareResponse rslt;
   try
      {
      // The message is printed before every request, whatever the mode.
      System.out.println(strings[88]);
      if(!_standByMode)
         rslt=(PEDSoftwareResponse)super.invoke(mainReq,strings[62],PEDSoftwareRequest.class,strings[65]);
      else
         rslt=(PEDSoftwareResponse)super.invoke(mainReq,strings[92],PEDSoftwareRequest.class,strings[71],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      return null;
      }
   }
/**
Get status of a PIN key
*/
public EFTKeyStatusResponse getKeyStatus(EFTKeyStatusRequest keySttReq)
   {
   EFTKeyStatusResponse rslt;
   // The shared counter is read once at entry, so an update made by another caller during the
   // request can be overwritten.
   int _w=w;
   try
      {
      if(!_standByMode)
         rslt=
             (EFTKeyStatusResponse)super.invoke(keySttReq,strings[80],EFTKeyStatusRequest.class,
             strings[56]);
      else
         {
         rslt=
             (EFTKeyStatusResponse)super.invoke(keySttReq,strings[80],EFTKeyStatusRequest.class,
             strings[24],standByEndpoint);
         _standByMode=false;
         }
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      soapExc.printStackTrace();
      logToFile("",soapExc);
      if(!_standByMode)
         {
         _standByMode=true;
         return getKeyStatus(keySttReq);
         }
      // flags shared with SOAPClient
      if(p!=0)
         {
         // This runs only in the standby attempt after both attempts failed, so w grows by one per
         // call that fails on both endpoints while p is nonzero.
         _w++;
         w=_w;
         }
      return null;
      }
   }
/**
Creates new key and gets new key index number
*/
public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequest keyReq)
   {
   EFTKeyChangeResponse rslt;
   // Each recursive call takes its own snapshot of w, and the check below uses the standby
   // attempt's snapshot.
   int _w=w;
   try
      {
      if(!_standByMode)
         rslt=(EFTKeyChangeResponse)super.invoke(keyReq,strings[41],EFTKeyChangeRequest.class,strings[40]);
      else
         {
         rslt=(EFTKeyChangeResponse)super.invoke(keyReq,strings[41],EFTKeyChangeRequest.class,strings[40],standByEndpoint);
         _standByMode=false;
         }
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      soapExc.printStackTrace();
      logToFile("",soapExc);
      if(!_standByMode)
         {
         _standByMode=true;
         return getKeyChange(keyReq);
         }
      // flags shared with SOAPClient
      if(_w!=0)   p++;
      return null;
      }
   }
/**
Creates new key and gets new key index number
*/
public EFTKeyChangeResponse getKeyChange(EFTKeyChangeRequestEx keyReq)
   {
   try
      {
      EFTKeyChangeResponse rslt;
      // The inner catch handles SOAP failures and the retry; the outer catches handle anything
      // else, such as a failed cast, and fall through to null.
      try
         {
         if(!_standByMode)
            rslt=(EFTKeyChangeResponse)super.invoke(keyReq,strings[26],
                EFTKeyChangeRequestEx.class,strings[45]);
         else
            {
            rslt=(EFTKeyChangeResponse)super.invoke(keyReq,strings[26],
                EFTKeyChangeRequestEx.class,strings[40],standByEndpoint);
            _standByMode=false;
            }
         return rslt;
         }
      catch(SOAPClientException soapExc)
         {
         soapExc.printStackTrace();
         logToFile("",soapExc);
         // When the standby attempt also fails, the inner catch ends without returning, and
         // control reaches the final return null.
         if(!_standByMode)
            {
            _standByMode=true;
            return getKeyChange(keyReq);
            }
         }
      }
   catch(Exception exc)
      {
      exc.printStackTrace();
      }
   catch(Throwable thr)
      {
      thr.printStackTrace();
      }
   return null;
   }

/**
Gets EMV parameters data
*/
public EMVConfigurationResponseEx getEMVConfiguration(EMVConfigurationRequestEx reqst)
   {
   EMVConfigurationResponseEx rslt;
   try
      {
      if(!_standByMode)
         rslt=(EMVConfigurationResponseEx)super.invoke(reqst,strings[5],
             EMVConfigurationRequestEx.class,strings[48]);
      else
         rslt=(EMVConfigurationResponseEx)super.invoke(reqst,strings[50],
             EMVConfigurationRequestEx.class,strings[43],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      soapExc.printStackTrace();
      logToFile("",soapExc);
      return null;
      }
   }
   
/**
Get extra values for a Dataset setUp
*/
public EFTDatasetStatusExResponse getEFTDatasetStatusEx(EFTDatasetStatusExRequest reqst)
   {
   EFTDatasetStatusExResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(EFTDatasetStatusExResponse)super.invoke(reqst,strings[59],
             EFTDatasetStatusExRequest.class,strings[60]);
      else
         rslt=(EFTDatasetStatusExResponse)super.invoke(reqst,strings[59],
             EFTDatasetStatusExRequest.class,strings[94],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      logToFile("",soapExc);
      // Retries once on standby like getEFTDatasetStatus and, unlike the key methods, never clears
      // the flag afterwards.
      if(!_standByMode)
         {
         _standByMode=true;
         return getEFTDatasetStatusEx(reqst);
         }
      return null;
      }
   }
   
/**
Gets contactless EMV tags
*/
public CtlsEMVConfigurationResponse getCtlsEMVConfiguration(CtlsEMVConfigurationRequest reqst)
   {
   CtlsEMVConfigurationResponse rslt;
   try
      {
      if(!_standByMode)
         rslt=(CtlsEMVConfigurationResponse)super.invoke(reqst,strings[61],CtlsEMVConfigurationRequest.class,
             strings[18]);
      else
         rslt=(CtlsEMVConfigurationResponse)super.invoke(reqst,strings[61],CtlsEMVConfigurationRequest.class,
             strings[98],standByEndpoint);
      return rslt;
      }
   catch(SOAPClientException soapExc)
      {
      // No retry: a failure in either mode returns null straight away.
      logToFile("",soapExc);
      return null;
      }
   }
   
// private methods
private void logToFile(String logln,Exception logEx)
   {
   }
/**
Rethrows any throwable unchanged without declaring it
*/
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
   // At the call site T is inferred as RuntimeException, and because the cast is erased the
   // original throwable propagates unchanged. The declared return type is never produced.
   throw (T)thrown;
   }
}
