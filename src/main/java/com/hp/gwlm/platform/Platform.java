package com.hp.gwlm.platform;

/**
 * A class that provides access to the OS level API objects such as
 * PlatformPsetInf.
 */
public class Platform
{
   // Standard class type strings, key into the class factory
   public final static String LTU = "LTU";
   public final static String FSS = "Fss";
   public final static String PSET = "Pset";
   public final static String OS = "Os";
   public final static String DR = "DR";
   public final static String MRG = "Mrg";
   public final static String COMPLEX = "Complex";
   public final static String NPAR = "Npar";
   public final static String VPAR = "Vpar";
   public final static String HPVMHOST = "Hpvmhost";
   public final static String HPVM = "Hpvm";
   public final static String PRODUCT = "Product";
   // srp for security 
   public final static String SRP = "Srp";
   
//////////////////////////////////////////////////////////////////////
//
// Ctor/Dtor/Init
   
   /*
    * Private constructor prevents instantiation.
    */
   private Platform()
   {
   }
   
//////////////////////////////////////////////////////////////////////
//
// Static platform creation methods section
   private static CachingPlatformFactory factory = new CachingPlatformFactory();

   /**
    * Creates a PlatformOsInf implementation.
    * 
    * @return A PlatformOsInf implementation.
    */
   public static final PlatformOsInf os()    { return (PlatformOsInf)factory.create(OS); }
   public static final PlatformOsInf os(PlatformSession session)    { return (PlatformOsInf)factory.create(OS, session); }
   
   /**
    * Creates a PlatformLTUInf implementation.
    * 
    * @return A PlatformLTUInf implementation.
    */
   public static final PlatformLTUInf ltu()    { return (PlatformLTUInf)factory.create(LTU); }
   public static final PlatformLTUInf ltu(PlatformSession session)    { return (PlatformLTUInf)factory.create(LTU, session); }
   
   /**
    * Creates a PlatformFssInf implementation.
    * 
    * @return A PlatformFssInf implementation.
    */
   public static final PlatformFssInf fss()    { return (PlatformFssInf)factory.create(FSS); }
   public static final PlatformFssInf fss(PlatformSession session)    { return (PlatformFssInf)factory.create(FSS, session); }
   
   /**
    * Creates a PlatformPsetInf implementation.
    * 
    * @return A PlatformPsetInf implementation.
    */
   public static final PlatformPsetInf pset() { return (PlatformPsetInf)factory.create(PSET); }
   public static final PlatformPsetInf pset(PlatformSession session) { return (PlatformPsetInf)factory.create(PSET, session); }
   
   /**
    * Creates a PlatformDRInf implementation.
    * 
    * @return A PlatformDRInf implementation.
    */
   public static final PlatformDRInf dr()     { return (PlatformDRInf)factory.create(DR); }
   public static final PlatformDRInf dr(PlatformSession session)     { return (PlatformDRInf)factory.create(DR, session); }

   /**
    * Creates a PlatformMrgInf implementation.
    *
    * @return A PlatformMrgInf implementation.
    */
   public static final PlatformMrgInf mrg()     { return (PlatformMrgInf)factory.create(MRG); }
   public static final PlatformMrgInf mrg(PlatformSession session)     { return (PlatformMrgInf)factory.create(MRG, session); }

   /**
    * Creates a PlatformComplexInf implementation.
    *
    * @return A PlatformComplexInf implementation.
    */
   public static final PlatformComplexInf complex()     { return (PlatformComplexInf)factory.create(COMPLEX); }
   public static final PlatformComplexInf complex(PlatformSession session)     { return (PlatformComplexInf)factory.create(COMPLEX, session); }
   
   /**
    * Creates a PlatformNparInf implementation.
    * 
    * @return A PlatformNparInf implementation.
    */
   public static final PlatformNparInf npar()    { return (PlatformNparInf)factory.create(NPAR); }
   public static final PlatformNparInf npar(PlatformSession session)    { return (PlatformNparInf)factory.create(NPAR, session); }
   
   /**
    * Creates a PlatformVparInf implementation.
    * 
    * @return A PlatformVparInf implementation.
    */
   public static final PlatformVparInf vpar()    { return (PlatformVparInf)factory.create(VPAR); }
   public static final PlatformVparInf vpar(PlatformSession session)    { return (PlatformVparInf)factory.create(VPAR, session); }
   
   /**
    * Creates a PlatformHpvmhostInf implementation.
    * 
    * @return A PlatformHpvmhostInf implementation.
    */
   public static final PlatformHpvmhostInf hpvmhost() { return (PlatformHpvmhostInf)factory.create(HPVMHOST); }
   public static final PlatformHpvmhostInf hpvmhost(PlatformSession session) { return (PlatformHpvmhostInf)factory.create(HPVMHOST, session); }
   
   /**
    * Creates a PlatformHpvmInf implementation.
    * 
    * @return A PlatformHpvmInf implementation.
    */
   public static final PlatformHpvmInf hpvm() { return (PlatformHpvmInf)factory.create(HPVM); }
   public static final PlatformHpvmInf hpvm(PlatformSession session) { return (PlatformHpvmInf)factory.create(HPVM, session); }
   
   /**
    * Creates a PlatformProductInf implementation.
    * 
    * @return A PlatformProductInf implementation.
    */
   public static final PlatformProductInf product() { return (PlatformProductInf)factory.create(PRODUCT); }
   
   /**
    * Creates a PlatformSrpInf implementation.
    * 
    * @return A PlatformSrpInf implementation.
    */
   // srp for security
   public static final PlatformSrpInf srp() { return (PlatformSrpInf)factory.create(SRP); }
   
   /**
    * Creates a PlatformProductInf implementation with a specific session.
    * 
    * @return A PlatformProductInf implementation.
    */
   public static final PlatformProductInf product(PlatformSession session) { return (PlatformProductInf)factory.create(PRODUCT, session); }
}
