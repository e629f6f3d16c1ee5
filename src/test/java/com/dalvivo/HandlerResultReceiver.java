package com.dalvivo;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own ResultReceiver shadow answers on the sender's thread; Android answers on the
 * receiver's Handler when it has one, which the app's ApiCallback(new Handler()) relies on.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiver {
	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		Runnable answer = new Runnable() {
			public void run() {
				ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
						ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
			}
		};
		if (handler == null) {
			answer.run();
		} else {
			handler.post(answer);
		}
	}
}
