// Stand-in for CAReward's offer wall screen (jp.co.CAReward_Media.CARMIntent): the Activity the app starts with the
// wall's parameters as extras; it shows nothing here.
package jp.co.CAReward_Media;

import android.app.Activity;

public class CARMIntent extends Activity
{
}
