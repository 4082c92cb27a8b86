/*
 * A plain stand-in for Unity's player, which comes with Unity. The host sets currentActivity.
 * UnitySendMessage prints "gameObject.methodName(message)" and keeps that line in messages.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.Vector;

public class UnityPlayer
{
	public static Activity currentActivity;
	public static final List<String> messages = new Vector<String>();

	/**
	 * Only records; Unity would deliver it.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		String line = gameObject + "." + methodName + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
