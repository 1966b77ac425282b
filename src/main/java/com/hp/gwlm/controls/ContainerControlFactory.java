package com.hp.gwlm.controls;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating instances of classes that extend ContainerControl.
 */
public class ContainerControlFactory {

  /**
   * Builds a ContainerControl object for the container type of the
   * base ContainerDescriptor.
   * 
   * The NATIVE_ID is only expected to be set on the ContainerDescriptor for
   * the "base" container, e.g. in a pset-fss, the NATIVE_ID is only expected 
   * to be set on the pset ContainerDescriptor.
   * 
   * @param   cdarray A ContainerDescriptor[] that at least contains a base
   * ContainerDescriptor (meaning the one on the bottom)
   * @return  A ContainerControl for the base container type
   * @throws IllegalArgumentException if cdarray is too small or
   * contains an unrecognized container type
   * @throws AnotherWorkloadManagerException if another gwlm is running
   * @throws UnsupportedContainerException if this container is not supported
   * @throws PlatformException if an unrecoverable error occurs initializing
   * this container.
   */
  public static ContainerControl make( ContainerDescriptor[] cdarray )
      throws IllegalArgumentException, UnsupportedContainerException,
      AnotherWorkloadManagerException, PlatformException
  {
    if ( cdarray.length < 1 )
      throw new IllegalArgumentException( "cdarray is too small" );

    String cdtype = cdarray[ 0 ].getType();

    if ( cdtype.equals( "pset" ) ) {
      return new PsetControl( cdarray );
    }
    else if ( cdtype.equals( "vpar" ) ) {
      return new VparControl( cdarray );
    }
    else if ( cdtype.equals( "fss" ) ) {
      return new FssControl( cdarray );
    }
    else if ( cdtype.equals( "os" ) ) {
      return new OsControl( cdarray );
    }
    else if ( cdtype.equals( "hpvm" ) ) {
      return new HpvmControl( cdarray );
    }
    else if ( cdtype.equals( "hpvmhost" ) ) {
      return new HpvmhostControl( cdarray);
    }
    else if ( cdtype.equals( "npar" ) ) {
      return new NparControl( cdarray );
    }
    else if( cdtype.equals( "mrg" ) ) {
      return new MrgControl( cdarray );
    }
    else {
      throw new IllegalArgumentException( cdtype + " is an unrecognized " +
                                          "compartment type" );
    }
  } // end make( cdarray )

  
  /**
   * Validates this resource domain descriptor for correctness.
   * Currently, this is only for maintaining legality in hierarchical containers.
   * @param rdd
   * @return list of validation problem strings.
   */
  public static List validate( ResourceDomainDescriptor rdd ) {
    ArrayList errMsgs = new ArrayList();
    ContainerDescriptor[] cds = rdd.getContainerDescriptors();
    int i;

    for(i = 0; (cds != null) && (i < cds.length); i++) {
      // Psets nested in npars or vpars need platform support for it.
      if ( "pset".equals( cds[ i ].getType() ) ) {
        if ( Platform.npar().isSupported() &&
             !Platform.npar().isNestedPsetsSupported() )
        {
          errMsgs.add( Utils.getMessageText(
                  MessageKey.VALIDATE_HIER_PSET_ICAP_VER,
                  new Object[]
                      { cds[ i ].getHostName() } ) );
        }
        if ( Platform.vpar().isSupported() &&
            !Platform.vpar().isNestedPsetsSupported() )
        {
          errMsgs.add( Utils.getMessageText(
                  MessageKey.VALIDATE_HIER_PSET_VPAR_VER,
                  new Object[]
                      { cds[ i ].getHostName() } ) );
        }
      }
      if ( ( "hpvm".equals( cds[ i ].getType() ) ||
              "hpvmhost".equals( cds[ i ].getType() ) ) )
      {
        if ( Platform.hpvmhost().isSupported() &&
             !Platform.hpvmhost().isNestedHpvmsSupported() )
        {
          errMsgs.add( Utils.getMessageText(
                  MessageKey.VALIDATE_HIER_HPVM_VER,
                  new Object[]
                      { cds[ i ].getHostName() } ) );
        }
      }
    }

    return errMsgs;
  } // end validate(rdd)
}
