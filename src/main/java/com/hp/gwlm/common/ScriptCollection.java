package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * 
 * The ScriptCollection class holds a collection of Scripts for a particular Container.
 * 
 */
public class ScriptCollection implements Serializable, Cloneable {
	
	static final long serialVersionUID = 7456167972496626708L;
	
	/**  
	 *     A set containing all of the Container's User Scripts, if any.  
	 *   
	 */
	private LinkedHashSet userScripts = new LinkedHashSet(1);
	
	/**  
	 *   The internal variable holding a single Application Map Script for a Container, if assigned to the Container.  
	 *  
	 */
	private Script appMap = null;
	
	/** ScriptCollection constructor  */
	public ScriptCollection() {}
	
	/**
	 * Adds an Array of Scripts to a Container's User Script and Application Map Collection, if such is defined.
	 *
	 * @param  scripts  Scripts that will be added.  If Scripts is null, this method does nothing.
	 * 
	 */
	public void addScript( Script[] scripts ) {
		
		if( scripts == null ) {
			return;
		}
		
		for( int i = 0; i < scripts.length; i++ ) {
			addScript( scripts[i] );
		}
	}
	
	/**
	 * Adds a single Script to the Container.
	 *  
	 * If the Script is to be used as an Application Map, and another Application Map has already been defined for the Container,
	 * it will replace it.
	 * 
	 * @param script Script that will be added to the Container.  If script is null, this method does nothing.
	 * 		  If a script is to be used as an Application Map, the script's "isApplicationMap" attribute must be set to "true".  
	 * 		See Script.isApplicationMap. 
	 */
	public void addScript( Script script ) {
		
		if( script == null ) {
			return;
		}
		
		if( script.isApplicationMap() ) {	
			this.appMap = script;	
		}
		else {
			this.userScripts.add( script );
		}
	
	}
		
	/**
	 * Removes a single Script from the Container.
 	 *
	 * If "script" has not been associated with the Container, this method quietly returns after doing nothing.
	 *
	 * @param script Script that will be removed from the Container.  If script is null, this method does nothing.
 	 * 		  Otherwise, to remove an Application Map, the Script's "isApplicationMap" attribute must be set to "true".
 	 * 		  See Script.isApplicationMap.
	 */
	public void removeScript( Script script ) {
		
		if( script == null ) {
			return;
		}
		
		if( appMap != null && appMap.equals( script ) ) {
			appMap = null;
		}
		else {
			userScripts.remove( script );	
		}
			
	}
	
	/**
	 * Indicates whether all the scripts for this ScriptCollection will be unassigned.
	 *
	 * @return boolean is true if the application map is null and the user-scripts list is empty.
	 * 		Otherwise return false.
	 */
	public boolean isEmpty() {
		
		if( appMap == null && userScripts.size() == 0 ) {
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * Sets an array of User Scripts to a Container.  This operation first removes all User Scripts already
	 * assigned to the Container, and then adds all Scripts in "userScripts".  If userScripts is either null or zero in
	 * length, this method will still remove all User Scripts assigned to the Container but will not assign any other Scripts.
	 * This is equivalent to calling the ClearUserScipts method and then adding every script separately with addScript.
	 *
	 * @param userScripts User Scripts that will be set.  
	 * 
	 */
	public void setUserScripts( String[] userScripts ) {
	
		clearUserScripts();
		
		if( userScripts == null || userScripts.length == 0 ) {
			return;
		}
	
		for( int i = 0; i < userScripts.length; i++ ) {
			addScript( new Script( userScripts[i] ) );
		}
	
	}
		
	/**
	 * Returns the fully-qualified paths to a Container's User Script(s). 
	 *
	 * @return String[] fully-qualified paths to a Container's User Scripts.  If there are no User Scripts,
	 *		this method returns null.
	 */
	public String[] getUserScriptNames() {
					
		if( userScripts.size() == 0 ) {
			return null;
		}
		
		Iterator iter = userScripts.iterator();
		int i = 0;
		String[] names = new String[ userScripts.size() ];
		while( iter.hasNext() ) {
			names[i++] = ((Script)iter.next()).getScript();
		}
		
		return names;
	}
			
		
	/**
	 * Changes the Application Map Script associated with the Container to the new Application Map Script path
	 * "applicationMap".  If no Application Map Script is assigned to the Container, the new script becomes the Application Map.
	 *
	 * @param applicationMap new full path of the Application Map for the Container.  If applicationMap is null, 
     *	     	  the Container's previous Application Map Script, if any, will be removed.
	 */
	public void setApplicationMap( String applicationMap ) {
		
		if( applicationMap == null ) {
			appMap = null;
		}
		else {
			Script sc = new Script( applicationMap );
			sc.setIsApplicationMap();
			this.appMap = sc;
		}
		
	}
	
	/**
	 * Returns the fully-qualified path of the Application Map Script assigned to a Container.
	 *
	 * @return String the fully-qualified path of the Application Map Script for the calling Container.
	 */
	public String getApplicationMap() {
		
		if( appMap == null ) {
			return null;
		}
		else {
			return appMap.getScript();
		}
	}
	
	/**
	 * Removes all of the Container's User Scripts from management by Gw/LM.  
	 */
	public void clearUserScripts() {
		userScripts.clear();
	}
	
	/**
	 * Removes all Scripts from the ScriptCollection.
	 */
	public void clearAllScripts() {
		
		appMap = null;
		userScripts.clear();
	}
	
	/**  
	 *
	 * Two scripts are the same if their application maps are the same and each user script in one exists in one other.
	 *
	 * @param  obj  The scripts collection with which to compare this collection.
	 * @return boolean  true if the collection is the same as "obj"; otherwise, false.
	 *  
	 */
	public boolean equals( Object obj ) {
		
		if( !(obj instanceof ScriptCollection) ) {	
			return false;
		}
		
		ScriptCollection sc = (ScriptCollection)obj;
		
		if( !Utils.nullSafeEquals( this.appMap, sc.appMap ) ) {
			return false;
		}
		
		if( !this.userScripts.equals( sc.userScripts ) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns all the scripts associated with this instance.
	 * 
	 * @return Script[] all of the scripts for this collection.
	 */
	public Script[] getAllScripts() {
		
		int length = 0;
		if( this.appMap == null ) {
			length = this.userScripts.size();
		} else {
				length = this.userScripts.size() + 1;
			}
		
		Script[] vals = (Script[])userScripts.toArray( new Script[ length ] );
		
		if( this.appMap != null ) {
			vals[length-1] = this.appMap;
		}
		
		return vals;
	}
	
	public Object clone() {
		
		try {
			
			ScriptCollection copy = (ScriptCollection)super.clone();
			copy.userScripts = (LinkedHashSet)this.userScripts.clone();
			
			if( this.appMap != null ) {
				copy.appMap = (Script)this.appMap.clone();
			}
			
			return copy;
		}
		catch( CloneNotSupportedException e ) {
			throw new IllegalStateException( e.getMessage() );
		}
		
	}
	
	
	
	
	
}
