package sts.businesslogic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

import sts.applicationlogic.STSCardHolderAccountSelection;
import sts.common.STSConstants;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.DriverLogger;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.cardholder.STSMagStripeReader;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.drivers.common.displaymessage.DisplayMessageSource;
import sts.drivers.common.displaymessage.DisplayMessageSourcesManager;
import sts.drivers.common.displaymessage.UdpDisplayMessageServer;
import sts.logging.STSLogging;
import sts.logging.STSLoggingException;
import sts.logging.application.AppLogAppender;
import sts.logging.application.STSAppLog;

/**
 * The logical/abstract terminal.  Is constructed with a particular POS.
 * The terminal MUST be opened before it can be used.  Opening reads the parameter file, sets up debugging
 * and instantiates, opens and starts all services.
 */
public abstract class STSTerminal
  implements           STSConstants, // Note: STSConstants is interface, not parent !!!
                                     //
                       DriverLogger, // A terminal can be used as a logger-source for the driver layer (smart card-, mag- and cardholder readers/displays/keypads)
                                     //
                       TransactionTerminal
{
  private static final String version = "STS Terminal  3.50 27/08/2009";
  /** String description of class used as an instance service on next startup */                        
  private String             classLogging;
  /** String description of class used as an instance service on next startup */                        
  private String             classCardPaymentSystem;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderDisplay;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderKeyPad;
  /** String description of class used as an instance service on next startup */          
  private String             classMagStripeReader;
  /** String description of class used as an instance service on next startup */          
  private String             classSmartCardReader;
  /** String description of class used as an instance service on next startup */          
  private String             classPinVerification;
  /** String description of class used as an instance service on next startup */          
  private String             classPinProgress;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderSelection;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderSelectionProgress;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderLanguageSelection;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderLanguageSelectionProgress;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderAccountSelection;
  /** String description of class used as an instance service on next startup */          
  private String             classCardHolderAccountSelectionProgress;
  /** String description of class used as an instance service on next startup */          
  private String             classReadApplicationDataProgress;
  /** String description of class used as an instance service on next startup */          
  private String             classTerminalActionAnalysisProgress;
  /** Contains a hash-table of instantiated classes (keyed on class name) */
  private Hashtable          instantiatedClasses = new Hashtable();
  
  public STSPos                                 pos;
  /** Registry (parameter file access) for this terminal */
  public STSRegistry                            registry;
  /** Virtual STSLogging service.*/
  public STSLogging                             logging;
  
  /** Virtual card payment system (business logic) service. */          
  public STSBusinessLogic                       cardPaymentSystem;
  /** Virtual driver-level STSCardHolderDisplay service. */          
  public STSCardHolderDisplay                   cardHolderDisplay;
  /** Virtual driver-level STSCardHolder Keypad service.*/          
  public STSCardHolderKeyPad                    cardHolderKeyPad;
  /** Driver-level STSMagStripeReader service.*/          
  public STSMagStripeReader                     magStripeReader;
  /** Driver-level STSSmartCardReader service.*/          
  public STSSmartCardReader                     smartCardReader;
  /** Virtual STSPinVerification service.*/          
  public STSPinVerification                     pinVerification;
  /** Virtual STSPinProgress service.*/          
  public STSPinProgress                         pinProgress;
  /** Virtual STSCardHolderSelection service.*/          
  public STSCardHolderSelection                 cardHolderSelection;
  /** Virtual STSCardHolderSelectionProgress service.*/          
  public STSCardHolderSelectionProgress         cardHolderSelectionProgress;
  /** Virtual STSCardHolderLanguageSelection. */          
  public STSCardHolderLanguageSelection         cardHolderLanguageSelection;
  /** Virtual STSCardHolderLanguageSelectionProgress. */          
  public STSCardHolderLanguageSelectionProgress cardHolderLanguageSelectionProgress;
  /** Virtual STSCardHolderAccountSelection. */          
  public STSCardHolderAccountSelection          cardHolderAccountSelection;
  /** Virtual STSCardHolderAccountSelectionProgress. */          
  public STSCardHolderAccountSelectionProgress  cardHolderAccountSelectionProgress;
  /** Virtual (composit) STSReadApplicationDataEventSource. */          
  private final STSReadApplicationDataEventSource readApplicationDataEventSource = new STSReadApplicationDataEventSource();
  /** Composit interface (proxy) for virtual STSReadApplicationDataProgress service.*/          
  public final STSReadApplicationDataProgress   readApplicationDataProgress = readApplicationDataEventSource.getReadApplicationDataProgressProxy();
  /** Current logical STSReadApplicationDataProgress service. */          
  private STSReadApplicationDataProgress        readApplicationDataProgressInstance;
  /** Virtual Terminal Action Analysis Progress service.*/          
  private STSTerminalActionAnalysisProgress     terminalActionAnalysisProgress;
  
  /** True once open() has completed successfully; reset by close(). */          
  public boolean                                state;
  /** True while the terminal is enabled. */          
  public boolean                                enabled;
  
  private Properties commonProperties = null;

  private Properties languageProperties = null;

  /** Current transaction ICC data available to this terminal - or created by this terminal */          
  public Hashtable    iccData;
  /** Current transaction Issuer data available to this terminal - or created by this terminal */          
  public Hashtable    issuerData;
  /** Data/attributes specific to this (logical) terminal */          
  public Hashtable    terminalData;
    
  // Debugging

  private String debugFilename            = null;
  protected FileOutputStream debugFileOutputStream          = null;
  /**
   * initDebugging() always overwrites this from the registry, so the true value applies only
   * before the first open().
   */
  private boolean debugOn=true;

  /** Lock serialising debug output (can also be used by extending classes). */ 
  public Object            theLock = new Object();
  private File    debugFile = null;
  private DisplayMessageSourcesManager displayMessageSourcesManager;
  /** Optional UDP server forwarding display messages to external listeners.*/
  private UdpDisplayMessageServer udpDisplayMessageServer;
  
  
  /** Creates a terminal for the given POS; all service class names start out empty. */
  public STSTerminal(STSPos pos)
  {
    // Every class name starts as "", meaning "use the registry default" when the terminal is
    // opened.
    this.pos=pos;
    
    classLogging                             = "";
    classCardHolderDisplay                   = "";
    classCardHolderKeyPad                    = "";
    classCardPaymentSystem                   = "";
    classMagStripeReader                     = "";
    classSmartCardReader                     = "";
    classPinVerification                     = "";
    classPinProgress                         = "";
    classCardHolderSelection                 = "";
    classCardHolderSelectionProgress         = "";
    classCardHolderLanguageSelection         = "";
    classCardHolderLanguageSelectionProgress = "";
    classReadApplicationDataProgress         = "";
    classTerminalActionAnalysisProgress      = "";
    // A new terminal is closed and disabled until open() and enable() are called.
    state=false;
    enabled=false;
  }
  
  /** Sets the common properties handed to the registry on open.
   * @param commonProperties The common properties
   */  
  public void                       setCommonProperties                            (final Properties commonProperties)
  {
		this.commonProperties=commonProperties;
  }

  /** Gets the commonProperties. 
   * @return Returns a Properties
   */
  public Properties                       getCommonProperties                          ()
  {
    return commonProperties;
  }

  /** Sets the language properties handed to the registry on open.
   * @param languageProperties the languageProperties to set
   */
  public void                       setLanguageProperties                       (final Properties languageProperties)
  {
    this.languageProperties = languageProperties;

  }

  /**Gets the languageProperties.
   * @return the languageProperties
   */
  public Properties getLanguageProperties()
  {
      return languageProperties;
  }

  /* Classes (used as next sequence of instantiated objects) */

  /** Set-method for class name to be used as next logging implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassLogging(String classLogging)
  {
    this.classLogging=classLogging;
  }
  
  /** Get-method (Getter) for class name used as next logging implementation. */
  public String                     getClassLogging                              ()
  {
    return classLogging;
  }
  
  /** Set-method for class name used as next cardholder keypad implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassCardHolderKeyPad(String classCardHolderKeyPad)
  {
    this.classCardHolderKeyPad=classCardHolderKeyPad;
  }
  /** Get-method (Getter) for class name used as next cardholder keypad implementation. */
  public String                     getClassCardHolderKeyPad                     ()
  {
    return classCardHolderKeyPad;
  }

  /** Set-method for class name used as next cardholder display implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassCardHolderDisplay(String classCardHolderDisplay)
  {
    this.classCardHolderDisplay=classCardHolderDisplay;
  }
  /** Get-method (Getter) for class name used as next cardholder display implementation. */
  public String                     getClassCardHolderDisplay                     ()
  {
    return classCardHolderDisplay;
  }

  /** Set-method for class name used as next smartcard reader implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassSmartCardReader(String classSmartCardReader)
  {
    this.classSmartCardReader=classSmartCardReader;
  }
  
  /** Get-method (Getter) for class name used as next smartCardReader implementation.
      While the terminal is open, returns the class of the current smart card reader. */
  public String                     getClassSmartCardReader                      ()
  {
    // While open, this reports the class actually in use, which may come from the registry default
    // rather than the configured name.
    if(state&&(smartCardReader!=null))
    {
      return smartCardReader.getClass().getName();
    }
    return classSmartCardReader;
  }

  /** Set-method for class name used as next mag-stripe reader implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassMagStripeReader(String classMagStripeReader)
  {
    this.classMagStripeReader=classMagStripeReader;
  }

  /** Get-method (Getter) for class name used as next magStripeReader implementation. */
  public String                     getClassMagStripeReader                      ()
  {
    return classMagStripeReader;
  }

  /** Set-method for class name used as next STSCardPaymentSystem implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassCardPaymentSystem(String classCardPaymentSystem)
  {
    this.classCardPaymentSystem=classCardPaymentSystem;
  }

  /** Get-method (Getter) for class name used as next STSCardPaymentSystem implementation.
      While the terminal is open, returns the class of the current card payment system. */
  public String                     getClassCardPaymentSystem                    ()
  {
    if(state&&(cardPaymentSystem!=null))
    {
      return cardPaymentSystem.getClass().getName();
    }
    return classCardPaymentSystem;
  }
  
  /** Set-method for class name used as next STSPinVerification virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassPinVerification(String classPinVerification)
  {
    this.classPinVerification=classPinVerification;
  }

  /** Get-method (Getter) for PinVerification implementation's class name.
      While the terminal is open, returns the class of the current pinVerification. */
  public String                     getClassPinVerification                       ()
  {
    if(state&&(pinVerification!=null))
    {
      return pinVerification.getClass().getName();
    }
    return classPinVerification;
  }

  /** Set-method for class name used as next pinProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassPinProgress(String classPinProgress)
  {
    this.classPinProgress=classPinProgress;
  }

  /** Get-method (Getter) for the PIN Progress implementation's class name.
      While the terminal is open, returns the class of the current pinProgress. */
  public String                     getClassPinProgress                       ()
  {
    if(state&&(pinProgress!=null))
    {
      return pinProgress.getClass().getName();
    }
    return classPinProgress;
  }

  /** Set-method for class name used as next STSCardHolderSelection virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassCardHolderSelection(String classCardHolderSelection)
  {
    this.classCardHolderSelection=classCardHolderSelection;
  }

  /** Get-method (Getter) for the Cardholder Selection implementation's class name.
      While the terminal is open, returns the class of the current Cardholder Selection object. */
  public String                     getClassCardHolderSelection                ()
  {
    if(state&&(cardHolderSelection!=null))
    {
      return cardHolderSelection.getClass().getName();
    }
    return classCardHolderSelection;
  }
  
  /** Set-method for class name used as next STSCardHolderSelectionProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassCardHolderSelectionProgress(String classCardHolderSelectionProgress)
  {
    this.classCardHolderSelectionProgress=classCardHolderSelectionProgress;
  }

  /** Get-method (Getter) for the Cardholder Selection Progress implementation's class name.
      While the terminal is open, returns the class of the current Cardholder Selection Progress object. */
  public String                     getClassCardHolderSelectionProgress         ()
  {
    if(state&&(cardHolderSelectionProgress!=null))
    {
      return cardHolderSelectionProgress.getClass().getName();
    }
    return classCardHolderSelectionProgress;
  }

  /** Set-method for class name used as next STSCardHolderLanguageSelectionProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassLanguageSelectionProgress(String classCardHolderLanguageSelectionProgress)
  {
    this.classCardHolderLanguageSelectionProgress=classCardHolderLanguageSelectionProgress;
  }
  
  /** Get-method (Getter) for the Language Selection Progress implementation's class name.
      While the terminal is open, returns the class of the current Language Selection Progress object. */
  public String                     getClassLanguageSelectionProgress            ()
  {
    if(state&&(cardHolderLanguageSelectionProgress!=null))
    {
      return cardHolderLanguageSelectionProgress.getClass().getName();
    }
    return classCardHolderLanguageSelectionProgress;
  }

  /** Set-method for class name used as next STSCardHolderAccountSelection virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassAccountSelection(String classCardHolderAccountSelection)
  {
    this.classCardHolderAccountSelection=classCardHolderAccountSelection;
  }
  
  /** Get-method (Getter) for the Account Selection implementation's class name.
      While the terminal is open, returns the class of the current Account Selection object. */
  public String                     getClassAccountSelection            ()
  {
    if(state&&(cardHolderAccountSelection!=null))
    {
      return cardHolderAccountSelection.getClass().getName();
    }
    return classCardHolderAccountSelection;
  }

  /** Set-method for class name used as next STSCardHolderAccountSelectionProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassAccountSelectionProgress(String classCardHolderAccountSelectionProgress)
  {
    this.classCardHolderAccountSelectionProgress=classCardHolderAccountSelectionProgress;
  }
  
  /** Get-method (Getter) for the Account Selection Progress implementation's class name.
      While the terminal is open, returns the class of the current Account Selection Progress object. */
  public String                     getClassAccountSelectionProgress              ()
  {
    if(state&&(cardHolderAccountSelectionProgress!=null))
    {
      return cardHolderAccountSelectionProgress.getClass().getName();
    }
    return classCardHolderAccountSelectionProgress;
  }
  
  /** Set-method for class name used as next STSReadApplicationDataProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassReadApplicationDataProgress(String classReadApplicationDataProgress)
  {
    this.classReadApplicationDataProgress=classReadApplicationDataProgress;
  }

  /** Get-method (Getter) for the Read Application Data (Progress) implementation's class name.
      While the terminal is open, returns the class of the current Read Application Data Progress object. */
  public String                     getClassReadApplicationDataProgress        ()
  {
    // The live class is taken from the current instance, not from the composite proxy.
    if(state&&(readApplicationDataProgressInstance!=null))
    {
      return readApplicationDataProgressInstance.getClass().getName();
    }
    return classReadApplicationDataProgress;
  }
  
  /** Set-method for class name used as next STSTerminalActionAnalysisProgress virtual service implementation (must be fully qualified, but can be implemented anywhere in the class-path).
      Must be set before terminal is open()'ed, and has fallback to the default implementation class defined in registry. */
  public void setClassTerminalActionAnalysisProgress(String classTerminalActionAnalysisProgress)
  {
    this.classTerminalActionAnalysisProgress=classTerminalActionAnalysisProgress;
  }

  /** Get-method (Getter) for the Terminal Action Analysis (Progress) implementation's class name.
  *  While the terminal is open, returns the class of the current Terminal Action Analysis Progress object. */
  public String                     getClassTerminalActionAnalysisProgress     ()
  {
    if( state && (terminalActionAnalysisProgress!=null))
    {
      return terminalActionAnalysisProgress.getClass().getName();
    }
    return classTerminalActionAnalysisProgress;
  }

  /** Sets the STSLogging service/layer.*/ 
  public void setLogging(STSLogging logging)  
    throws STSTerminalException
  {
    // Replacing a service is refused only while the current one is open. Setting over a closed
    // one, or setting null, is allowed.
    if( this.logging  != null && this.logging.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.logging=logging;
  }  
  /** Gets the STSLogging service/layer.*/ 
  public STSLogging getLogging()
  {
    return logging;
  }
  
  /* Virtual services */

  /** Sets the STSCardHolder KeyPad service. */
  public void setCardHolderKeyPad(STSCardHolderKeyPad cardHolderKeyPad)
  	throws STSTerminalException
  {
    // The same rule applies to every service setter: an open service must be closed before it can
    // be replaced.
    if( this.cardHolderKeyPad  != null && this.cardHolderKeyPad.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderKeyPad=cardHolderKeyPad;
  }  
  /** Gets the STSCardHolder KeyPad service. */
  public STSCardHolderKeyPad getCardHolderKeyPad()
  {
    return cardHolderKeyPad;
  }

  /** Sets the STSCardHolderDisplay service.*/ 
  public void setCardHolderDisplay(STSCardHolderDisplay cardHolderDisplay)  
    throws STSTerminalException
  {
    if( this.cardHolderDisplay  != null && this.cardHolderDisplay.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderDisplay=cardHolderDisplay;
  }  
  /** Gets the STSCardHolderDisplay service..*/ 
  public STSCardHolderDisplay getCardHolderDisplay()
  {
    return cardHolderDisplay;
  }
  
  /** Sets the STSSmartCardReader service/layer.*/ 
  public void setSmartCardReader(STSSmartCardReader smartCardReader)  
    throws STSTerminalException
  {
    if( this.smartCardReader != null && this.smartCardReader.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.smartCardReader=smartCardReader;
  }
  /** Gets the STSSmartCardReader service/layer.*/ 
  public STSSmartCardReader getSmartCardReader()
  {
    return smartCardReader;
  }  

  /** Sets the STSMagStripeReader service/layer.*/ 
  public void setMagStripeReader(STSMagStripeReader magStripeReader)  
    throws STSTerminalException
  {
    // The mag stripe reader's open state is read through getMsrState().
    if( this.magStripeReader != null && this.magStripeReader.getMsrState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.magStripeReader=magStripeReader;
  }
  /** Gets the STSMagStripeReader service/layer.*/ 
  public STSMagStripeReader getMagStripeReader()
  {
    return magStripeReader;
  }  
  
  /** Sets the STSCardPaymentSystem service/layer.*/ 
  public void setCardPaymentSystem(STSBusinessLogic cardPaymentSystem)  
    throws STSTerminalException
  {
    if( this.cardPaymentSystem != null && this.cardPaymentSystem.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardPaymentSystem=cardPaymentSystem;
  }    
  /** Gets the STSCardPaymentSystem service/layer.*/ 
  public STSBusinessLogic getCardPaymentSystem()
  {
    return cardPaymentSystem;
  }

  /** Gets the STSCardPaymentSystem service/layer as STSBusinessLogicWithAdvices,
   * wrapping it in a fallback implementation if it does not implement that interface.
   * @return the card payment system with advice support
   */
  public STSBusinessLogicWithAdvices getCardPaymentSystemWithAdvices(){
	  // When the payment system lacks advice support, a new fallback wrapper is created on each
	  // call, so wrappers from separate calls are not the same object.
	  if(cardPaymentSystem instanceof STSBusinessLogicWithAdvices){
		  return (STSBusinessLogicWithAdvices) cardPaymentSystem;
	  }else{
		  return new STSBusinessLogicFallbackImpl(cardPaymentSystem);
	  }
  }
  

  /** Sets the STSPinVerification service/layer.*/ 
  public void setPinVerification(STSPinVerification pinVerification)  
    throws STSTerminalException
  {
    if( this.pinVerification != null && this.pinVerification.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.pinVerification=pinVerification;
  }
  /** Gets the STSPinVerification service/layer.*/ 
  public STSPinVerification getPinVerification()
  {
    return pinVerification;
  }
  /** Sets the STSPinProgress service/layer.*/
  public void setPinProgress(STSPinProgress pinProgress)  
      throws STSTerminalException
    {
      if( this.pinProgress != null && this.pinProgress.getState())
      {
        throw new STSTerminalException("service already exists and is not closed");
      }
      this.pinProgress=pinProgress;
    }
    /** Gets the STSPinProgress service/layer.*/ 
    public STSPinProgress getPinProgress()
    {
      return pinProgress;
    }

  /** Sets the STSCardHolderSelection service/layer.*/ 
  public void setCardHolderSelection(STSCardHolderSelection cardHolderSelection)  
    throws STSTerminalException
  {
    if( this.cardHolderSelection != null && this.cardHolderSelection.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderSelection=cardHolderSelection;
  }
  /** Gets the STSCardHolderSelection service/layer.*/ 
  public STSCardHolderSelection getCardHolderSelection()
  {
    return cardHolderSelection;
  }

  /** Sets the STSCardHolder Selection Progress service/layer.*/ 
  public void setCardHolderSelectionProgress(STSCardHolderSelectionProgress cardHolderSelectionProgress)  
    throws STSTerminalException
  {
    if( this.cardHolderSelectionProgress != null && this.cardHolderSelectionProgress.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderSelectionProgress=cardHolderSelectionProgress;
  }
  /** Gets the STSCardHolder Selection Progress service/layer.*/ 
  public STSCardHolderSelectionProgress getCardHolderSelectionProgress()
  {
    return cardHolderSelectionProgress;
  }

  /** Sets the STSCardHolderLanguageSelectionProgress service/layer.*/ 
  public void setCardHolderLanguageSelectionProgress(STSCardHolderLanguageSelectionProgress cardHolderLanguageSelectionProgress)  
    throws STSTerminalException
  {
    if( this.cardHolderLanguageSelectionProgress != null && this.cardHolderLanguageSelectionProgress.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderLanguageSelectionProgress=cardHolderLanguageSelectionProgress;
  }

  /** Gets the STSCardHolderLanguageSelectionProgress service/layer.*/ 
  public STSCardHolderLanguageSelectionProgress getCardHolderLanguageSelectionProgress()
  {
    return cardHolderLanguageSelectionProgress;
  }

  /** Sets the STSReadApplicationDataProgress service/layer.
      The previous instance is removed from, and the new one added to, the event source.*/ 
  public void setReadApplicationDataProgress(STSReadApplicationDataProgress readApplicationDataProgress)  
    throws STSTerminalException
  {
    // Replacing an instance is refused only while it is open. A closed instance may be swapped.
    if( this.readApplicationDataProgressInstance != null && this.readApplicationDataProgressInstance.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    // The old instance is detached from the event source before the new one is attached, so events
    // never reach both.
    if(this.readApplicationDataProgressInstance!=null)
    {
      //Tolerate - hence also support changing implementation during session
      readApplicationDataEventSource.removeReadApplicationDataProgress(this.readApplicationDataProgressInstance);
    }
    this.readApplicationDataProgressInstance=readApplicationDataProgress;
    // Passing null detaches the current instance and leaves the event source with only its other
    // listeners.
    if(this.readApplicationDataProgressInstance!=null)
    {
      //Tolerate - hence also support changing implementation during session
      readApplicationDataEventSource.addReadApplicationDataProgress(this.readApplicationDataProgressInstance);
    }
  }
  /** Gets the STSReadApplicationDataProgress service/layer.*/ 
  public STSReadApplicationDataProgress getReadApplicationDataProgress()
  {
    return readApplicationDataProgressInstance;
  }
  /** Gets the ReadApplicationDataEventSource service/layer.*/
  public ReadApplicationDataEventSource getReadApplicationDataEventSource()
  {
    return readApplicationDataEventSource;
  }

  /** Add/register a STSReadApplicationDataProgress as an additional listener of this event source. */
  public void addReadApplicationDataProgress(STSReadApplicationDataProgress readApplicationDataProgress)
  {
    // Additional listeners share the event source with the main instance. They are not opened or
    // closed by the terminal.
    readApplicationDataEventSource.addReadApplicationDataProgress(readApplicationDataProgress);
  }
  /** Remove ReadApplicationDataProgress listener from this event source. 
   * @see #addReadApplicationDataProgress(STSReadApplicationDataProgress)*/
  public void removeReadApplicationDataProgress(STSReadApplicationDataProgress readApplicationDataProgress)
  {
    readApplicationDataEventSource.removeReadApplicationDataProgress(readApplicationDataProgress);
  }
  
  /** Sets the STSTerminalActionAnalysisProgress service/layer.*/ 
  public void setTerminalActionAnalysisProgress(STSTerminalActionAnalysisProgress terminalActionAnalysisProgress)  
    throws STSTerminalException
  {
    if( this.terminalActionAnalysisProgress != null && this.terminalActionAnalysisProgress.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.terminalActionAnalysisProgress=terminalActionAnalysisProgress;
  }
  /** Gets the STSTerminalActionAnalysisProgress service/layer.*/ 
  public STSTerminalActionAnalysisProgress getTerminalActionAnalysisProgress()
  {
    return terminalActionAnalysisProgress;
  }

  public STSCardHolderAccountSelection getCardHolderAccountSelection() {
    return cardHolderAccountSelection;
  }

  public void setCardHolderAccountSelection(STSCardHolderAccountSelection cardHolderAccountTypeSelection)
    throws STSTerminalException
  {
    if( cardHolderAccountSelection != null && cardHolderAccountSelection.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderAccountSelection=cardHolderAccountTypeSelection;
  }

  public STSCardHolderAccountSelectionProgress getCardHolderAccountSelectionProgress() {
    return cardHolderAccountSelectionProgress;
  }

  public void setCardHolderAccountSelectionProgress(STSCardHolderAccountSelectionProgress cardHolderAccountTypeSelectionProgress)
    throws STSTerminalException
  {
    if( cardHolderAccountSelectionProgress != null && cardHolderAccountSelectionProgress.getState())
    {
      throw new STSTerminalException("service already exists and is not closed");
    }
    this.cardHolderAccountSelectionProgress=cardHolderAccountTypeSelectionProgress;
  }
  
  /** Get the ICC data elements of the current transaction. */ 
  public Hashtable getIccData()
  {
    return iccData;
  }
  
  /** Set the ICC data elements of the current transaction. */
  public void setIccData(Hashtable data)
  {
    iccData=data;
  }

  /** Get the issuer data elements of the current transaction. */ 
  public Hashtable getIssuerData()
  {
    return issuerData;
  }

  /** Set the issuer data elements of the current transaction. */
  public void setIssuerData(Hashtable data)
  {
    issuerData=data;
  }
  
  /** Get the data elements specific to this (logical) terminal. */ 
  public Hashtable getTerminalData()
  {
    return terminalData;
  }
  
  /** Set the data elements specific to this (logical) terminal. */
  public void setTerminalData(Hashtable data)
  {
    terminalData=data;
  }
  
  /* State (terminal life-cycle) */

  /** Returns the terminal version string. */
  public static String getVersion()                                      { return version; };
  /** Returns the open/closed state of the terminal (managed by open/close). */
  public boolean      getState()                                                { return state; };
  /** Returns whether the terminal is enabled (managed by enable/disable). */
  public boolean      getEnabled()                                                { return enabled; };
  /** Returns a build report; none is available by default.*/
  public String getBuild()
  {
    return "Build report not available for this object";
  }
  
  /** Opens the registry, debugging and all services, then starts them.
      Throws if the terminal is already open. */
  public synchronized void open(String parameterFile)
    throws STSTerminalException
  {
    // open() is not re-entrant on an open terminal. It must be close()d first, which also drops
    // the cached instances and the registry.
    if(state )
    {
      throw new STSTerminalException("already open");
    }

    // The registry must come first, because every open step below falls back to a registry default
    // when its class name is null or empty.
    openRegistry(parameterFile);
    // Debugging is set up before any service is opened, so driver debug output from the open()
    // calls already reaches the chosen file or console.
    initDebugging();
    // Logging is opened before the other services because their close methods report failures
    // through it.
    openLogging(classLogging);
    // The UDP server is created before the services, but it is attached to the cardholder display
    // only in startExternalDisplay(), after that display exists.
    openExternalDisplay();
    openCardPaymentSystem(classCardPaymentSystem);
    openSmartCardReader(classSmartCardReader);
    openMagStripeReader(classMagStripeReader);
    openCardHolderDisplay(classCardHolderDisplay);
    openCardHolderKeyPad(classCardHolderKeyPad);
    openPinVerification(classPinVerification);
    openPinProgress(classPinProgress);
    openCardHolderSelection(classCardHolderSelection);
    openCardHolderSelectionProgress(classCardHolderSelectionProgress);
    openCardHolderLanguageSelection(classCardHolderLanguageSelection);
    openCardHolderLanguageSelectionProgress(classCardHolderLanguageSelectionProgress);
    openCardHolderAccountSelection(classCardHolderAccountSelection);
    openCardHolderAccountSelectionProgress(classCardHolderAccountSelectionProgress);
    openReadApplicationDataProgress(classReadApplicationDataProgress);
    openTerminalActionAnalysisProgress(classTerminalActionAnalysisProgress);
  
    // All services are opened before any is started, so a start step may rely on every other
    // service being open.
    startRegistry();
    startLogging();
    startCardPaymentSystem();
    startSmartCardReader();
    startMagStripeReader();
    startCardHolderDisplay();
    startCardHolderKeyPad();
    startPinVerification();
    startPinProgress();
    startCardHolderSelection();
    startCardHolderSelectionProgress();
    startCardHolderLanguageSelection();
    startCardHolderLanguageSelectionProgress();
    startCardHolderAccountSelection();
    startCardHolderAccountSelectionProgress();
    startReadApplicationDataProgress();
    startTerminalActionAnalysisProgress();
    
    // This runs after the start steps so that the cardholder display is open when the UDP listener
    // is attached to it.
    startExternalDisplay();
    // state becomes true only after every step has succeeded. If any open or start step throws,
    // the terminal stays closed, although services opened earlier remain open until close().
    state=true;
  }

  /** Enables the terminal.
   *  Throws if the terminal is already enabled. */
  public synchronized void enable()
    throws STSTerminalException
  {
    // enable() throws when already enabled. disable() may be called any number of times.
    if(enabled)
    {
      throw new STSTerminalException("already enabled");
    }
    enabled=true;
  }
  /** Disables the terminal. */
  public synchronized void disable()
  {
    enabled=false;
  }
  /** Closes all virtual services/layers, the registry, debugging and logging.*/
  public synchronized void close()
  {
    // The flags are cleared first, so the getClass...() getters return the configured names again,
    // not the live classes, while teardown is in progress.
    enabled=false;
    state=false;
    // Clearing the cache ensures the next open() instantiates new objects instead of reusing
    // closed ones.
    instantiatedClasses.clear();
    closeExternalDisplay();
    
    // Services close roughly in reverse order of opening, so consumers go before the drivers and
    // business logic they use.
    closeReadApplicationDataProgress();
    closeCardHolderAccountSelectionProgress();
    closeCardHolderAccountSelection();
    closeCardHolderLanguageSelectionProgress();
    closeCardHolderLanguageSelection();
    closeCardHolderSelectionProgress();
    closeCardHolderSelection();
    closeTerminalActionAnalysisProgress();
    closePinProgress();
    closePinVerification();
    closeCardHolderKeyPad();
    closeCardHolderDisplay();
    closeMagStripeReader();
    closeSmartCardReader();
    closeCardPaymentSystem();
    // The registry and debugging close after the services, which may still read parameters or
    // write debug output while closing.
    closeRegistry();
    closeDebugging();
    // Logging closes last because the close methods above log their exceptions through it.
    closeLogging();
  }  
  /** Open registry (reads the parameter file and the common/language properties).*/ 
  public void openRegistry(String parameterFile)
    throws STSTerminalException
  {
    try
    {
      // A new registry is built on every open, seeded with any properties set through the setters.
      registry=new STSRegistry();
      registry.setCommonProperties(commonProperties);
      registry.setLanguageProperties(languageProperties);
      registry.open(parameterFile);
      // The registry's properties are read back, so later users see what the registry actually
      // loaded or merged, not only what was passed in.
      commonProperties=registry.getCommonProperties();
      languageProperties=registry.getLanguageProperties();
    }
    catch(STSRegistryException e)
    {
      throw new STSTerminalException("could not open registry: "+e.toString());
    }
  }
  /** Start registry and any registry-dependent processing */ 
  public void startRegistry()
    throws STSTerminalException
  {
    
  }  
  /** Close registry */ 
  public void closeRegistry()
  {
    if(registry!=null) 
    {
      // Closing the registry also clears both property sets, so callers must set them again before
      // the next open() if they want to supply them.
      registry.close();
    }
    this.registry=null;
    this.languageProperties = null;
    this.commonProperties = null;
  }
  /** Open logging service; falls back to the registry's default logging class if none is given.*/ 
  public void openLogging(String classLogging)
    throws STSTerminalException
  {
    if(logging==null)
    {
      // A null or empty name means "use the registry default". The constructor starts every name
      // as "" for this reason.
      if(classLogging==null||classLogging=="")
      {
        try
        {
          classLogging=registry.getLoggingClass();
          // A registry without a default and no explicit class is a configuration error, and
          // open() fails here.
          if(classLogging==null) {throw new STSTerminalException("default logging class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default logging class: "+e.toString());
        }
      }
      // An already assigned logging service (set through setLogging) is kept and not replaced by a
      // registry class.
      logging=(STSLogging)instantiateClass(classLogging,STSLogging.class);
    }
    // An already open service is left as is. Only a closed one gets this terminal as parent and is
    // opened.
    if(!logging.getState())
    {
      // The parent is set before open(), so the service can reach the terminal (registry,
      // debugging) while opening.
      logging.setParent(this);
      try
      {
        logging.open();
      }
      catch(STSLoggingException e)
      {
        throw new STSTerminalException("could not open logging service: "+e.toString());
      }
    }
  }
  /** Start logging and any logging-dependent processing */ 
  public void startLogging()
    throws STSTerminalException
  {
    
  }  
  /** Close logging */ 
  public void closeLogging()
  {
    if(logging!=null)
    {
      logging.close();
    }
    logging=null;
  }

  /** Open CardHolderKeyPad (primary) driver service.*/ 
  public void openCardHolderKeyPad(String classCardHolderKeyPad)
    throws STSTerminalException
  {
    if(cardHolderKeyPad==null)
    {
      // This follows the same fallback rule as logging: null or "" selects the registry's default
      // keypad class.
      if(classCardHolderKeyPad==null||classCardHolderKeyPad=="")
      {
        try
        {
          classCardHolderKeyPad=registry.getCardHolderKeyPadClass();
          if(classCardHolderKeyPad==null) {throw new STSTerminalException("default Cardholder Keypad class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Cardholder Keypad class: "+e.toString());
        }
      }
      cardHolderKeyPad=(STSCardHolderKeyPad)instantiateClass(classCardHolderKeyPad,STSCardHolderKeyPad.class);
    }
    // The keypad keeps its state across calls, so calling this method again on an open keypad does
    // nothing.
    if(!cardHolderKeyPad.getState())
    {
      cardHolderKeyPad.setParent(this);
      try
      {
        cardHolderKeyPad.open();
      }
      catch(STSCardReaderException e)
      {
        throw new STSTerminalException("could not open Cardholder Keypad service: "+e.toString());
      }
    }
  }
  /** Start CardHolderKeyPad and any driver-dependent processing... */ 
  public void startCardHolderKeyPad()
    throws STSTerminalException
  {
    
  }  
  /** Close (primary) CardHolder KeyPad */ 
  public void closeCardHolderKeyPad()
  {
    // Dropping the reference makes the next open() instantiate through the registry or configured
    // name again.
    if(this.cardHolderKeyPad!=null) { this.cardHolderKeyPad.close(); }
    this.cardHolderKeyPad=null;
  }

  /** Open cardholder Display (primary) driver service.*/ 
  public void openCardHolderDisplay(String classCardHolderDisplay)
    throws STSTerminalException
  {
    if(cardHolderDisplay==null)
    {
      if(classCardHolderDisplay==null||classCardHolderDisplay=="")
      {
        try
        {
          classCardHolderDisplay=registry.getCardHolderDisplayClass();
          if(classCardHolderDisplay==null) {throw new STSTerminalException("default Cardholder Display class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Cardholder Display class: "+e.toString());
        }
      }
      cardHolderDisplay=(STSCardHolderDisplay)instantiateClass(classCardHolderDisplay,STSCardHolderDisplay.class);
    }
    if(!cardHolderDisplay.getState())
    {
      cardHolderDisplay.setParent(this);
      try
      {
        cardHolderDisplay.open();
      }
      catch(STSCardReaderException e)
      {
        throw new STSTerminalException("could not open Cardholder Display service: "+e.toString());
      }
    }
  }
  /** Start cardholder Display and any driver-dependent processing... */ 
  public void startCardHolderDisplay()
    throws STSTerminalException
  {
    
  }  
  /** Close (primary) cardHolder Display */ 
  public void closeCardHolderDisplay()
  {
    if(this.cardHolderDisplay!=null) { this.cardHolderDisplay.close(); }
    this.cardHolderDisplay=null;
  }

  /** Open Smart Card Reader (primary) driver service.*/ 
  public void openSmartCardReader(String classSmartCardReader)
    throws STSTerminalException
  {
    if(smartCardReader==null)
    {
      if(classSmartCardReader==null||classSmartCardReader=="")
      {
        try
        {
          classSmartCardReader=registry.getSmartCardReaderClass();
          if(classSmartCardReader==null) {throw new STSTerminalException("default Smart Card Reader class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Smart Card Reader class: "+e.toString());
        }
      }
      smartCardReader=(STSSmartCardReader)instantiateClass(classSmartCardReader,STSSmartCardReader.class);
    }
    if(!smartCardReader.getState())
    {
      smartCardReader.setParent(this);
      try
      {
        smartCardReader.open();
      }
      catch(STSCardReaderException e)
      {
        throw new STSTerminalException("could not open Smart Card Reader service: "+e.toString());
      }
    }
  }
  /** Start Smart Card Reader and any smartcard reader-dependent processing... */ 
  public void startSmartCardReader()
    throws STSTerminalException
  {
    
  }  
  /** Close (primary) Smart Card Reader and drop the reference, so a new one is created on next open. */ 
  public void closeSmartCardReader()
  {
    if(this.smartCardReader!=null) { this.smartCardReader.close(); }
    this.smartCardReader=null;
  }

  /** Open MagStripe Reader (primary) driver service.*/ 
  public void openMagStripeReader(String classMagStripeReader)
    throws STSTerminalException
  {
    if(magStripeReader==null)
    {
      if(classMagStripeReader==null||classMagStripeReader=="")
      {
        try
        {
          classMagStripeReader=registry.getMagStripeReaderClass();
          if(classMagStripeReader==null) {throw new STSTerminalException("default Mag Stripe Reader class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Mag Stripe Reader class: "+e.toString());
        }
      }
      magStripeReader=(STSMagStripeReader)instantiateClass(classMagStripeReader,STSMagStripeReader.class);
    }
    // The mag stripe reader uses its own open/state methods (openMsr/getMsrState) rather than
    // open/getState.
    if(!magStripeReader.getMsrState())
    {
      magStripeReader.setParent(this);
      try
      {
        magStripeReader.openMsr();
      }
      catch(STSCardReaderException e)
      {
        throw new STSTerminalException("could not open Mag Stripe Reader service: "+e.toString());
      }
    }
  }
  /** Start MagStripe Reader and any magStripeReader-dependent processing... */ 
  public void startMagStripeReader()
    throws STSTerminalException
  {
    
  }  
  /** Close (primary) MagStripe Reader */ 
  public void closeMagStripeReader()
  {
    if(this.magStripeReader!=null) { this.magStripeReader.closeMsr(); }
    this.magStripeReader=null;
  }

  
  /** Open Card Payment System service .*/ 
  public void openCardPaymentSystem(String classCardPaymentSystem)
    throws STSTerminalException
  {
    // The card payment system is opened before the drivers, in the order fixed by open().
    if(cardPaymentSystem==null)
    {
      if(classCardPaymentSystem==null||classCardPaymentSystem=="")
      {
        try
        {
          classCardPaymentSystem=registry.getCardPaymentSystemClass();
          if(classCardPaymentSystem==null) {throw new STSTerminalException("default Card Payment System class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Card Payment System class: "+e.toString());
        }
      }
      cardPaymentSystem=(STSBusinessLogic)instantiateClass(classCardPaymentSystem,STSBusinessLogic.class);
    } 
    if(!cardPaymentSystem.getState())
    {
      cardPaymentSystem.setParent(this);
      try
      {
        cardPaymentSystem.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Card Payment System service: "+e.toString());
      }
    }
  }
  
  /** Start Card Payment System and any dependent processing... */ 
  public void startCardPaymentSystem()
    throws STSTerminalException
  {
    
  }  
  /** Close (primary) card-holder Card Payment System */ 
  public void closeCardPaymentSystem()
  {
    if(cardPaymentSystem!=null)
    {
      // Close failures are logged, not thrown, so close() continues with the remaining services.
      try                                                                { cardPaymentSystem.close(); }
      catch(STSBusinessLogicException e)   { logging.log(this, 0, 0, "closeCardPaymentSystem(): "+e.toString()); }
    }
    cardPaymentSystem=null;
  }

  /** Open (single-shot) STSPinVerification. */ 
  public void openPinVerification(String classPinVerification)
    throws STSTerminalException
  {
    if(pinVerification==null)
    {
      if(classPinVerification==null||classPinVerification=="")
      {
        try
        {
          classPinVerification=registry.getPinVerificationClass();
          if(classPinVerification==null) {throw new STSTerminalException("default PIN Verification class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default PIN Verification class class: "+e.toString());
        }
      }
      pinVerification=(STSPinVerification)instantiateClass(classPinVerification,STSPinVerification.class);
    } 
    if(!pinVerification.getState())
    {
      pinVerification.setParent(this);
      try
      {
        pinVerification.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open PIN Verification virtual service: "+e.toString());
      }
    }
  }
  /** Start STSPinVerification*/ 
  public void startPinVerification()
    throws STSTerminalException
  {
    
  }  
  /** Close STSPinVerification */ 
  public void closePinVerification()
  {
    if(pinVerification!=null)
    {
      try                                                                { pinVerification.close(); }
      catch(STSBusinessLogicException e) { logging.log(this, 0, 0, "closePinVerification(): "+e.toString()); }
    }
    pinVerification=null;
  }

  /** Open (single-shot) STSPinProgress. */ 
  public void openPinProgress(String classPinProgress)
    throws STSTerminalException
  {
    if(pinProgress==null)
    {
      if(classPinProgress==null||classPinProgress=="")
      {
        try
        {
          classPinProgress=registry.getPinProgressClass();
          if(classPinProgress==null) {throw new STSTerminalException("default PIN Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default PIN Progress class: "+e.toString());
        }
      }
      pinProgress=(STSPinProgress)instantiateClass(classPinProgress,STSPinProgress.class);
    } 
    if(!pinProgress.getState())
    {
      pinProgress.setParent(this);
      try
      {
        pinProgress.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open PIN Progress virtual service: "+e.toString());
      }
    }
  }

  /** Start STSPinProgress*/ 
  public void startPinProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSPinProgress */ 
    public void closePinProgress()
    {
      if(pinProgress!=null)
      {
        try
        {
          pinProgress.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closePinProgress(): "+e.toString());
        }
      }
      pinProgress=null;
    }

  /** Open (single-shot) STSCardHolderSelection. */ 
  public void openCardHolderSelection(String classCardHolderSelection)
    throws STSTerminalException
  {
    if(cardHolderSelection==null)
    {
      if(classCardHolderSelection==null||classCardHolderSelection=="")
      {
        try
        {
          classCardHolderSelection=registry.getCardHolderSelectionClass();
          if(classCardHolderSelection==null) {throw new STSTerminalException("default Cardholder Selection class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Cardholder Selection class: "+e.toString());
        }
      }
      cardHolderSelection=(STSCardHolderSelection)instantiateClass(classCardHolderSelection,STSCardHolderSelection.class);
    } 
    if(!cardHolderSelection.getState())
    {
      cardHolderSelection.setParent(this);
      try
      {
        cardHolderSelection.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Cardholder Selection virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderSelection*/ 
  public void startCardHolderSelection()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderSelection */ 
    public void closeCardHolderSelection()
    {
      if(cardHolderSelection!=null)
      {
        try
        {
          cardHolderSelection.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderSelection(): "+e.toString());
        }
      }
      cardHolderSelection=null;
    }

  /** Open (single-shot) STSCardHolderSelectionProgress. */ 
  public void openCardHolderSelectionProgress(String classCardHolderSelectionProgress)
    throws STSTerminalException
  {
    if(cardHolderSelectionProgress==null)
    {
      if(classCardHolderSelectionProgress==null||classCardHolderSelectionProgress=="")
      {
        try
        {
          classCardHolderSelectionProgress=registry.getCardHolderSelectionProgressClass();
          if(classCardHolderSelectionProgress==null) {throw new STSTerminalException("default Cardholder Selection Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Cardholder Selection Progress class: "+e.toString());
        }
      }
      cardHolderSelectionProgress=
        (STSCardHolderSelectionProgress)instantiateClass(classCardHolderSelectionProgress,STSCardHolderSelectionProgress.class);
    } 
    if(!cardHolderSelectionProgress.getState())
    {
      cardHolderSelectionProgress.setParent(this);
      try
      {
        cardHolderSelectionProgress.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Cardholder Selection Progress virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderSelectionProgress*/ 
  public void startCardHolderSelectionProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderSelectionProgress */ 
    public void closeCardHolderSelectionProgress()
    {
      if(cardHolderSelectionProgress!=null)
      {
        try
        {
          cardHolderSelectionProgress.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderSelectionProgress(): "+e.toString());
        }
      }
      cardHolderSelectionProgress=null;
    }

  /** Open (single-shot) STSCardHolderLanguageSelection. */ 
  public void openCardHolderLanguageSelection(String classCardHolderLanguageSelection)
    throws STSTerminalException
  {
    if(cardHolderLanguageSelection==null)
    {
      if(classCardHolderLanguageSelection==null||classCardHolderLanguageSelection=="")
      {
        try
        {
          classCardHolderLanguageSelection=registry.getCardHolderLanguageSelectionClass();
          if(classCardHolderLanguageSelection==null) {throw new STSTerminalException("default Language Selection class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Language Selection class: "+e.toString());
        }
      }
      cardHolderLanguageSelection=(STSCardHolderLanguageSelection)instantiateClass(classCardHolderLanguageSelection,STSCardHolderLanguageSelection.class);
    } 
    if(!cardHolderLanguageSelection.getState())
    {
      cardHolderLanguageSelection.setParent(this);
      try
      {
        cardHolderLanguageSelection.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Language Selection virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderLanguageSelection*/ 
  public void startCardHolderLanguageSelection()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderLanguageSelection */ 
    public void closeCardHolderLanguageSelection()
    {
      if(cardHolderLanguageSelection!=null)
      {
        try
        {
          cardHolderLanguageSelection.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderLanguageSelection(): "+e.toString());
        }
      }
      cardHolderLanguageSelection=null;
    }

  /** Open (single-shot) STSCardHolderLanguageSelectionProgress. */ 
  public void openCardHolderLanguageSelectionProgress(String classCardHolderLanguageSelectionProgress)
    throws STSTerminalException
  {
    if(cardHolderLanguageSelectionProgress==null)
    {
      if(classCardHolderLanguageSelectionProgress==null||classCardHolderLanguageSelectionProgress=="")
      {
        try
        {
          classCardHolderLanguageSelectionProgress=registry.getCardHolderLanguageSelectionProgressClass();
          if(classCardHolderLanguageSelectionProgress==null) {throw new STSTerminalException("default Language Selection Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Language Selection Progress class: "+e.toString());
        }
      }
      cardHolderLanguageSelectionProgress=(STSCardHolderLanguageSelectionProgress)instantiateClass(classCardHolderLanguageSelectionProgress,STSCardHolderLanguageSelectionProgress.class);
    } 
    if(!cardHolderLanguageSelectionProgress.getState())
    {
      cardHolderLanguageSelectionProgress.setParent(this);
      try
      {
        cardHolderLanguageSelectionProgress.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Language Selection Progress virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderLanguageSelectionProgress*/ 
  public void startCardHolderLanguageSelectionProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderLanguageSelectionProgress */ 
    public void closeCardHolderLanguageSelectionProgress()
    {
      if(cardHolderLanguageSelectionProgress!=null)
      {
        try
        {
          cardHolderLanguageSelectionProgress.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderLanguageSelectionProgress(): "+e.toString());
        }
      }
      cardHolderLanguageSelectionProgress=null;
    }

  /** Open (single-shot) STSCardHolderAccountSelection. */ 
  public void openCardHolderAccountSelection(String classCardHolderAccountSelection)
    throws STSTerminalException
  {
    if(cardHolderAccountSelection==null)
    {
      if(classCardHolderAccountSelection==null||classCardHolderAccountSelection=="")
      {
        try
        {
          classCardHolderAccountSelection=registry.getCardHolderAccountSelectionClass();
          if(classCardHolderAccountSelection==null) {throw new STSTerminalException("default Account Selection class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Account Selection class: "+e.toString());
        }
      }
      cardHolderAccountSelection=(STSCardHolderAccountSelection)instantiateClass(classCardHolderAccountSelection,STSCardHolderAccountSelection.class);
    } 
    if(!cardHolderAccountSelection.getState())
    {
      cardHolderAccountSelection.setParent(this);
      try
      {
        cardHolderAccountSelection.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Account Selection virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderAccountSelection*/ 
  public void startCardHolderAccountSelection()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderAccountSelection */ 
    public void closeCardHolderAccountSelection()
    {
      if(cardHolderAccountSelection!=null)
      {
        try
        {
          cardHolderAccountSelection.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderAccountSelection(): "+e.toString());
        }
      }
      cardHolderAccountSelection=null;
    }

  /** Open (single-shot) STSCardHolderAccountSelectionProgress. */ 
  public void openCardHolderAccountSelectionProgress(String classCardHolderAccountSelectionProgress)
    throws STSTerminalException
  {
    if(cardHolderAccountSelectionProgress==null)
    {
      if(classCardHolderAccountSelectionProgress==null||classCardHolderAccountSelectionProgress=="")
      {
        try
        {
          classCardHolderAccountSelectionProgress=registry.getCardHolderAccountSelectionProgressClass();
          if(classCardHolderAccountSelectionProgress==null) {throw new STSTerminalException("default Account Selection Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Account Selection Progress class: "+e.toString());
        }
      }
      cardHolderAccountSelectionProgress=(STSCardHolderAccountSelectionProgress)instantiateClass(classCardHolderAccountSelectionProgress,STSCardHolderAccountSelectionProgress.class);
    } 
    if(!cardHolderAccountSelectionProgress.getState())
    {
      cardHolderAccountSelectionProgress.setParent(this);
      try
      {
        cardHolderAccountSelectionProgress.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Account Selection Progress virtual service: "+e.toString());
      }
    }
  }

  /** Start STSCardHolderAccountSelectionProgress*/ 
  public void startCardHolderAccountSelectionProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSCardHolderAccountSelectionProgress */ 
    public void closeCardHolderAccountSelectionProgress()
    {
      if(cardHolderAccountSelectionProgress!=null)
      {
        try
        {
          cardHolderAccountSelectionProgress.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeCardHolderAccountSelectionProgress(): "+e.toString());
        }
      }
      cardHolderAccountSelectionProgress=null;
    }

  /** Open (single-shot) STSReadApplicationDataProgress and register it with the event source. */ 
  public void openReadApplicationDataProgress(String classReadApplicationDataProgress)
    throws STSTerminalException
  {
    // Besides being opened, the instance is registered as a listener of the composite event
    // source, so calls through readApplicationDataProgress reach it.
    if(readApplicationDataProgressInstance==null)
    {
      if(classReadApplicationDataProgress==null||classReadApplicationDataProgress=="")
      {
        try
        {
          classReadApplicationDataProgress=registry.getReadApplicationDataProgressClass();
          if(classReadApplicationDataProgress==null) {throw new STSTerminalException("default Read Application Data Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Read Application Data Progress class: "+e.toString());
        }
      }
      readApplicationDataProgressInstance=(STSReadApplicationDataProgress)instantiateClass(classReadApplicationDataProgress,STSReadApplicationDataProgress.class);
    } 
    if(!readApplicationDataProgressInstance.getState())
    {
      readApplicationDataProgressInstance.setParent(this);
      try
      {
        readApplicationDataProgressInstance.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Read Application Data Progress virtual service: "+e.toString());
      }
    }
    // Registration happens on every call, including when the instance already existed and was
    // open.
    readApplicationDataEventSource.addReadApplicationDataProgress(readApplicationDataProgressInstance);
  }

  /** Start STSReadApplicationDataProgress*/ 
  public void startReadApplicationDataProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSReadApplicationDataProgress and clear all listeners of the event source */ 
    public void closeReadApplicationDataProgress()
    {
      if(readApplicationDataProgressInstance!=null)
      {
        try
        {
          readApplicationDataProgressInstance.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeReadApplicationDataProgress(): "+e.toString());
        }
      }
      this.readApplicationDataProgressInstance=null;
      // This removes every listener, including those added through addReadApplicationDataProgress,
      // so extra listeners must be registered again after the next open().
      readApplicationDataEventSource.clearReadApplicationDataListeners();
    }

  /** Open (single-shot) TerminalActionAnalysisProgress. */ 
  public void openTerminalActionAnalysisProgress(String classTerminalActionAnalysisProgress)
    throws STSTerminalException
  {
    if(terminalActionAnalysisProgress==null)
    {
      // A null or empty name falls back to the registry default, as with the other services.
      if(classTerminalActionAnalysisProgress==null||"".equals(classTerminalActionAnalysisProgress))
      {
        try
        {
          classTerminalActionAnalysisProgress=registry.getTerminalActionAnalysisProgressClass();
          if(classTerminalActionAnalysisProgress==null) {throw new STSTerminalException("default Terminal Action Analysis Progress class missing from parameter file");}
        }
        catch(STSRegistryException e)
        {
          throw new STSTerminalException("could not get default Terminal Action Analysis Progress class: "+e.toString());
        }
      }
      terminalActionAnalysisProgress=(STSTerminalActionAnalysisProgress)instantiateClass(classTerminalActionAnalysisProgress,STSTerminalActionAnalysisProgress.class);
    } 
    if(!terminalActionAnalysisProgress.getState())
    {
      terminalActionAnalysisProgress.setParent(this);
      try
      {
        terminalActionAnalysisProgress.open();
      }
      catch(STSBusinessLogicException e)
      {
        throw new STSTerminalException("could not open Terminal Action Analysis Progress virtual service: "+e.toString());
      }
    }
  }

  /** Start STSTerminalActionAnalysisProgress*/ 
  public void startTerminalActionAnalysisProgress()
      throws STSTerminalException
    {
      
    }  
    /** Close STSTerminalActionAnalysisProgress */ 
    public void closeTerminalActionAnalysisProgress()
    {
      if(terminalActionAnalysisProgress!=null)
      {
        try
        {
          terminalActionAnalysisProgress.close();
        }
        catch(STSBusinessLogicException e)
        {
          logging.log(this, 0, 0, "closeTerminalActionAnalysisProgress(): "+e.toString());
        }
      }
      terminalActionAnalysisProgress=null;
    }
    
    /**
     * Open an external display
     */    
    public void openExternalDisplay() 
    {
      // Create shared UDP server
      if (udpDisplayMessageServer == null ) {
        // If the server cannot be created, the registry exception is swallowed and the field stays
        // null. The terminal then opens without forwarding display messages.
        try {
          // The server is created only once. close() does not drop it, so it is reused by later
          // open() calls.
          udpDisplayMessageServer = new UdpDisplayMessageServer(this);
        }
        catch (STSRegistryException e) {}
      }
    }
    
    /**
     * Opens a way for an external application to listen to cardholder display messages 
     */
    public void startExternalDisplay() 
    {
      // Hook it up to the card holder display
      STSCardHolderDisplay cardholderDisplay = getCardHolderDisplay(); 
      // Without a display or a server, nothing is attached and display messages are not forwarded.
      if (cardholderDisplay != null && udpDisplayMessageServer != null) {
        cardholderDisplay.addDisplayMessageListener(udpDisplayMessageServer);
      }

    }
    
    /**
     * Close the external display 
     */
    public void closeExternalDisplay() 
    {
      // Nothing to do here
    }
    
    /**
     * Adds a source of display messages. The message source sends messages
     * to the external card holder display
     * 
     * @param source the display message source
     */
    public void addDisplayMessageSource(DisplayMessageSource source) {
      // Sources added before open() (server still null) are silently not connected.
      if (source != null && udpDisplayMessageServer != null) {
        source.addDisplayMessageListener(udpDisplayMessageServer);
      }
    }

    /** Instantiate ("reflect") an object, or use an already instantiated object.
    Instances are cached by class name until the terminal is closed. */      
  protected Object instantiateClass(String className,Class classInterface)
    throws STSTerminalException
  {
    // Instances are cached by class name, so two services configured with the same class share one
    // object (for example, one class implementing both keypad and display). The cache is cleared
    // in close(), so the next open() creates fresh objects.
    try
    {
      Object   instance=instantiatedClasses.get(className);
      if(instance==null)
      {
        Class    classFromName=null;
        classFromName=Class.forName(className);
        // The interface check runs before newInstance(), so a class of the wrong type is never
        // constructed or cached. A cached instance is checked again, because the same name may be
        // requested later for a different service interface.
        if(classInterface.isAssignableFrom(classFromName))
        {
          instance=classFromName.newInstance();
          instantiatedClasses.put(className,instance);
        }
        else
        {
          throw new Exception("not assignable/bad interface");
        }
      }
      else if(classInterface.isAssignableFrom(instance.getClass()))
      {
        // ok
      }
      else
      {
        throw new Exception("not assignable/bad interface");
      }
      return instance;
    }
    catch(Exception e)
    {
      // Every failure (unknown class, no public no-arg constructor, wrong interface) is reported
      // as STSTerminalException, so open() aborts with state still false.
      e.printStackTrace();
      throw new STSTerminalException("Could not create '"+className+"' for '"+classInterface+"' service: "+e.toString());
    }
  }
  protected void initDebugging()
  {
    // Debugging follows the registry's smart card reader debugging setting.
    this.debugOn=registry.hasSmartCardReaderDebugging();
    if(this.debugOn)
    {
    
      try
      {
        // An output of "System.out" (compared ignoring case) leaves the stream null, so debug()
        // prints to the console.
        if(!registry.getSmartCardReaderDebuggingOutput().equalsIgnoreCase("System.out"))
        {
          String filename = this.registry.getSmartCardReaderDebuggingOutput();
          
          // With keep-files on, the first unused numbered name is taken. For the base name "trace"
          // this tries trace001.log, then trace002.log, up to trace999.log, so earlier runs are
          // not overwritten.
          if (this.registry.hasSmartCardReaderDebuggingKeepFiles())
          {
            int ix = 1;
            this.debugFile = null;
            while(true) 
            {
              // Once all 999 numbered names exist, output goes to the unnumbered base name plus
              // ".log". FileOutputStream truncates that file each time.
              if (ix > 999) 
              {
                System.out.println("Can not log more than 999 files\n");
                this.debugFileOutputStream = new java.io.FileOutputStream (filename+".log");
                break;
              }
              else 
              {
                // create a new instance of the file
                if (ix > 99) {
                  this.debugFile = new File(filename+ix+".log");
                } 
                else if (ix > 9)
                {
                  this.debugFile = new File(filename+"0"+ix+".log");
                }
                else 
                {
                  this.debugFile = new File(filename+"00"+ix+".log");
                }
                
                if (!debugFile.exists()) 
                {
                  // this is unique
                  this.debugFileOutputStream = new java.io.FileOutputStream (this.debugFile);
                  break;
                }
                else 
                {
                  // keep trying
                  ++ix;
                }
              }
            }
          }
          else {
            // Without keep-files, the single file base name plus ".log" is truncated on every
            // open.
            this.debugFileOutputStream = new java.io.FileOutputStream (filename+".log");
          }
        }
      }
      catch (Exception e)
      {
        // Any failure to create the file turns debugging off for this terminal instead of failing
        // open().
        this.debugOn=false;
        System.out.println("Driver debugging exception :"+e.getMessage());
      }
    }
    
    // The appenders route application log output into debug(), so it ends up in the same file or
    // console as the byte traces.
    STSAppLog.putAppender("smartCardReader.debugging", new AppenderImpl());
    STSAppLog.setCategoryAppender("sts.drivers", new AppenderImpl());
    if(debugOn) {
	    // The driver category level is raised to 5 only when it is not already enabled at that
	    // level, so a more detailed level is kept.
	    if(!STSAppLog.getLogger("sts.drivers").isEnabled(5)){
	 	   STSAppLog.setCategoryLevel("sts.drivers", 5);
	    }
    }
    // Properties are applied last, so settings in the common properties override the defaults
    // above.
    STSAppLog.configureFromProperties(this.registry.getCommonProperties());
  }
  
  protected void closeDebugging()
  {
    try
    {
      // The stream is closed but the field is not cleared. initDebugging() replaces it on the next
      // open when a file is configured.
      if(this.debugFileOutputStream!=null) {this.debugFileOutputStream.close();}
    }
    catch(Exception e)
    {
      // ignore
    }
  }
  
  public boolean isDebugOn()
  {
    return this.debugOn;
  }

  public FileOutputStream getDebugFileOutputStream()
  {
    return debugFileOutputStream;
  }

  public void debugBytes(String message, byte[]bytes)
  {
    debugBytes(message, bytes, 0, bytes==null?0:bytes.length, false);
  }

  public void debugBytes(String message, byte[]bytes,boolean showChar)
  {
    debugBytes(message, bytes, 0, bytes==null?0:bytes.length, showChar);
  }

  public void debugBytes(String message, byte[]bytes,int offSet, int count)
  {
    debugBytes(message, bytes, offSet, count, false);
  }
  
  /**
   * Output is produced only when debugging is on. The whole dump holds theLock, so dumps from
   * different threads are not interleaved.
   */
  public void debugBytes(String message, byte[]bytes,int offSet, int count, boolean showChar)
  {
    if(debugOn)
    {
      // critical section
      synchronized (theLock)
      {
          if(bytes!=null)
          {
            Calendar             calendar=Calendar.getInstance();
            // Calendar months are zero-based, hence the +1. Fields are not zero-padded: 5 March
            // 09:07:02.045 prints as "(5/3-9:7:2:45)".
            String               date=new String("("+calendar.get(Calendar.DATE)+'/'+(calendar.get(Calendar.MONTH)+1));
            String               time=new String("-"+calendar.get(Calendar.HOUR_OF_DAY)+':'+calendar.get(Calendar.MINUTE)+':'+
                                                 calendar.get(Calendar.SECOND)+':'+calendar.get(Calendar.MILLISECOND)+')');
            message=date+time+"|"+Thread.currentThread().toString()+"|"+message;
            // The header shows the requested count even when the range is clipped below. With
            // offset 2 and count 10 on a 5-byte array, it prints "(10)" but dumps only bytes 2 to
            // 4.
            debug(message+" bytes ("+count+") :");
            int end=offSet+count;
            if(end>bytes.length)
            {
              end=bytes.length;
            }
            // A negative offset is raised to 0 after the end is computed, so the dump starts at
            // byte 0 and still stops at offset + count.
            if(offSet<0)
            {
              offSet=0;
            }
            for(int counter=offSet;counter<end;counter++)
            {
              // Bytes are signed, so values 0x80 and above are negative and never shown as
              // characters. 0x7F passes the test and is printed as a character.
              if( (bytes[counter]>=0x20 && bytes[counter]<=0x7F) && showChar)
              {
                // &0xff gives the unsigned value, so byte -1 prints as 0xff rather than a
                // sign-extended value.
                debug("0x"+Integer.toHexString(bytes[counter]&0xff)+"("+((char)bytes[counter])+") ");
              }
              else
              {
                debug("0x"+Integer.toHexString(bytes[counter]&0xff)+" ");
              }
            }
            debug("\n");
          }
          else
          {
            // A null array logs only a timestamped notice, with no byte list.
            debugTime(message+"- bytes is NULL\n");
          }
      }
    }
  }

  /**
   * Returns a debug string of the given bytes
   * @param bytes the bytes to format
   * @param showChar whether printable bytes are also shown as characters
   * @return the bytes as hex values, or a placeholder text for a null or empty array
   */
  public String debugBytesString(byte[]bytes,boolean showChar)
  {
    // critical section
    synchronized (theLock)
    {
      // The null and empty cases return fixed placeholder texts rather than an empty string.
      if(bytes==null)
      {
        return "[byte array is null]";
      }
      
      if(bytes.length==0)
      {
          return "[byte length is 0]";
      }
    
      StringBuffer bytesString = new StringBuffer();
      
      for(int counter=0;counter<bytes.length;counter++)
      {
          if( (bytes[counter]>=0x20 && bytes[counter]<=0x7F) && showChar)
          {
                  bytesString.append("0x"+Integer.toHexString(bytes[counter]&0xff)+"("+((char)bytes[counter])+") ");
          }
          else
          {
                  bytesString.append("0x"+Integer.toHexString(bytes[counter]&0xff)+" ");
          }
      }
  
      return bytesString.toString();
    }
  }

  /**
   * The same lock as the dump methods is used. Java monitors are re-entrant, so debugTime() and
   * debugBytes() can call this while already holding it.
   */
  public void debug(String message)
  {
    if(debugOn)
    {
	    // critical section
	    synchronized (theLock)
	    {
	      // debug is low level, so no need for exceptions ...
	      if(debugFileOutputStream!=null)
	      {
	        try
	        {
	          debugFileOutputStream.write(message.getBytes());
	          // Flushing after each write keeps the file complete up to the last message if the
	          // process stops.
	          debugFileOutputStream.flush(); // make sure it is written out !!!
	        }
	        catch(Exception e)
	        {
	          // Write failures are printed to the console and dropped, so debugging never throws
	          // into driver code.
	          System.out.println("Driver debugging exception :"+e.getMessage());
	        }
	      }
	      else
	      {
	        System.out.print(message);
	        System.out.flush();
	      }
	    }
    }
  }
  public void debugTime(String message)
  {
    if(debugOn)
    {
      String crLf="";
      // A newline is added only when missing, so a message passed with its own "\n" is not
      // followed by a blank line.
      if(!message.endsWith("\n"))
      {
        crLf="\n";
      }
      // critical section
      synchronized (theLock)
      {
        Calendar             calendar=Calendar.getInstance();
        String               date=new String("("+calendar.get(Calendar.DATE)+'/'+(calendar.get(Calendar.MONTH)+1));
        String               time=new String("-"+calendar.get(Calendar.HOUR_OF_DAY)+':'+calendar.get(Calendar.MINUTE)+':'+
                                             calendar.get(Calendar.SECOND)+':'+calendar.get(Calendar.MILLISECOND)+')');

        // The thread name and this terminal's toString() are joined with no separator between
        // them.
        debug(date+time+"|"+Thread.currentThread()+this.toString()+"|"+message+crLf);
      }
    }
  }

  /**
   * The message, the exception class and the stack trace are written in separate steps without
   * holding theLock across them, so output from other threads can fall in between.
   */
  public void debugError(String message,Throwable error)
  {
    if(debugOn)
    {
      try
      {
        debugTime(message);
        debug(", exception ("+error.getClass().getName()+") :");
        if(debugFileOutputStream!=null)
        {
          // The stack trace goes to the same place as debug(): the file when one is open,
          // otherwise the console.
          error.printStackTrace(new PrintStream(debugFileOutputStream));
        }
        else
        {
          error.printStackTrace(System.out);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * This inner class forwards to the outer terminal's debug(), so application log lines share its
   * lock and output target. It writes nothing while debugging is off.
   */
  private class AppenderImpl implements AppLogAppender{
		public void log(String s)
		{
		    if (debugOn) {
		    	debug(s);
		    }

		}

	}
}
