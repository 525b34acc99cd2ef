package tv.miroro.recordsdk.record;

/**
 * Listener for local recording start, finish and failure events.
 */
public interface LocalCallback {
		/**
		 * 录制开始
		 */
		void onRecordStart();

		/**
		 * 录制完成
		 */
		void onRecordFinish();

		/**
		 * 录制失败
		 * 
		 * @param failReason
		 *            失败原因
		 */
		void onFailure(String failReason);
	}
