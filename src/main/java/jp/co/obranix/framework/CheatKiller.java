package jp.co.obranix.framework;

import android.content.pm.PackageManager;

// Looks for installed cheat tools, reports the result to the engine and asks for the kill dialog when one is found.
final class CheatKiller implements Runnable
{
    private static final String[] cheatPackages_ = {
        "com.cih.game_cih",          // GameCIH
        "org.sbtools.gamehack",      // SB Game Hacker
        "catch_.me_.if_.you_.can_",  // GameGuardian
        "cn.mc.sq",                  // Game Killer
        "cc.madkite.freedom",        // Freedom
    };

    @Override
    public void run()
    {
        try {
            final PackageManager pm = Utils.getActivity().getPackageManager();
            boolean found = false;
            for (final String name : cheatPackages_) {
                try {
                    pm.getPackageInfo(name, 0);
                    found = true;
                    break;
                }
                catch (final PackageManager.NameNotFoundException ignored) {}
            }
            GameActivity.sendCheatDeviceReport(found);
            if (found) {
                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeKillDialog));
            }
        }
        catch (final Throwable ignored) {}
    }
}
