/*
 * Wraps one private greenrobot EventBus so parts of the app exchange MessageEvent objects through
 * static post, register and unregister calls. An object receives a post only while it is
 * registered. Registration errors are logged instead of thrown.
 */
package org.test.flashtest.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class BusProvider {
	
	public enum Purpose
	{
		UnZipCompleted,
		ArchiveCompleted,
		GrantedWriteExternalStorage,
		RefreshFileBrowser,
		StartFileCopyInHttpServer,
		EndFileCopyInHttpServer,
		FullLocalFileSearch,
		StopFullSearchService,
		TextSearch,
		MoveToHidden,
		RestoreFromHidden,
		OverWriteConfirm_At_HiddenZoneAct,
		MoveToTrashCan,
		RestoreFromTrashCan,
		OverWriteConfirm_At_RecycleBinAct,
		StopHiddenzoneService,
		
		CopyFile,
		MoveFile,
		DeleteFile,
	}
	
	
	
	public static class MessageEvent
	{
		/**
		 * Starts false and becomes true only through consumed(). The bus never reads it; it
		 * matters only to subscribers that check isConsumed() on a shared event.
		 */
		private boolean consumed;

		public final Purpose mTag;
		
		/**
		 * Payload and target id stay null unless the two- or three-argument constructor sets them.
		 */
		public Object  mPassenger;
		public String mTargetId;
		
		public MessageEvent(Purpose tag)
		{
			consumed = false;
			mPassenger = null;
			mTargetId = null;
			mTag = tag;
		}
		
		public MessageEvent(Purpose tag, Object passenger)
		{
			consumed = false;
			mTargetId = null;
			mTag = tag;
			mPassenger = passenger;
		}
		
		public MessageEvent(Purpose tag, String targetId, Object passenger)
		{
			consumed = false;
			mTag = tag;
			mTargetId = targetId;
			mPassenger = passenger;
		}
		
		
		
		public void consumed()
		{
			consumed = true;
		}
		
		public boolean isConsumed()
		{
			return consumed;
		}
		
		
	}
	
	
	/**
	 * A separate instance from EventBus.getDefault(), so only objects registered through this
	 * class receive these posts.
	 */
	private static final EventBus gBus = new EventBus();
	
	public static void post(MessageEvent event)
	{
		gBus.post(event);
	}
	
	public static void register(Object passenger)
	{
		try
		{
			gBus.register(passenger);
		}
		catch(EventBusException e)
		{
			LogUtil.e(e);
		}
	}
	
	public static void unregister(Object passenger)
	{
		try
		{
			gBus.unregister(passenger);
		}
		catch(EventBusException e)
		{
			LogUtil.e(e);
		}
	}
	
}
