# Developer tool: writes the manifest from components.py output and build/manifest-extra.txt (filters, authorities).
import sys,re,os
comps=[l.split() for l in open(sys.argv[1]) if l.strip()]
SRC=os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))),'src/main/java')
def auth(cls):
    p=os.path.join(SRC,cls.replace('.','/')+'.java')
    t=open(p).read() if os.path.exists(p) else ''
    m=re.search(r'"content://([^/"]+)',t) or re.search(r'AUTHORITY\s*=\s*"([^"]+)"',t)
    if m: return m.group(1)
    return 'com.book.fiction.'+cls.split('.')[-1].lower()
special_act={
 'com.sysato.comic.apps.WelcomeActivity':'''            <intent-filter>
                <action android:name="android.intent.action.MAIN"/>
                <category android:name="android.intent.category.LAUNCHER"/>
            </intent-filter>''',
 'com.sysato.comic.apps.ActionActivity':'''            <intent-filter>
                <action android:name="android.intent.action.VIEW"/>
                <category android:name="android.intent.category.DEFAULT"/>
                <category android:name="android.intent.category.BROWSABLE"/>
                <data android:scheme="truecolor.manga"/>
            </intent-filter>
            <!-- the other apps' schemes: only the hosts that UriRouter routes; the rest leaves the app -->
            <intent-filter>
                <action android:name="android.intent.action.VIEW"/>
                <category android:name="android.intent.category.DEFAULT"/>
                <category android:name="android.intent.category.BROWSABLE"/>
                <data android:scheme="truecolor-kankan"/>
                <data android:host="game"/>
                <data android:host="acg"/>
                <data android:host="korean"/>
                <data android:host="moreposts"/>
            </intent-filter>
            <intent-filter>
                <action android:name="android.intent.action.VIEW"/>
                <category android:name="android.intent.category.DEFAULT"/>
                <category android:name="android.intent.category.BROWSABLE"/>
                <data android:scheme="zhanqi-live"/>
                <data android:host="detail"/>
                <data android:host="list"/>
            </intent-filter>''',
}
# base classes of screens: nothing opens them, and alone they lack the views their screens give
base_act={'com.sysato.comic.apps.MainDockActivity','com.sysato.comic.apps.TitleBarActivity'}
extra=open(sys.argv[2]).read() if len(sys.argv)>2 and os.path.exists(sys.argv[2]) else ''
special_other={}
# extra file: blocks "NAME\n<xml...>\n\n" keyed by class name for components needing filters
for blk in extra.split('\n\n'):
    blk=blk.strip('\n')
    if not blk: continue
    name,_,xml=blk.partition('\n'); special_other[name.strip()]=xml
out=[]
for k,c in comps:
    if k=='application' or c in base_act: continue
    if c in special_other:
        out.append(special_other[c]); continue
    if k=='activity':
        if c in special_act:
            exp='true'
            out.append(f'        <activity android:name="{c}" android:exported="{exp}">\n{special_act[c]}\n        </activity>')
        else:
            out.append(f'        <activity android:name="{c}" android:exported="false"/>')
    elif k=='service':
        out.append(f'        <service android:name="{c}" android:exported="false"/>')
    elif k=='receiver':
        out.append(f'        <receiver android:name="{c}" android:exported="false"/>')
    elif k=='provider':
        out.append(f'        <provider android:name="{c}" android:authorities="{auth(c)}" android:exported="false"/>')
body='\n'.join(out)
app_attr=' android:name="com.sysato.comic.apps.ComicApps"' if any(c=='com.sysato.comic.apps.ComicApps' for k,c in comps) else ''
print(f'''<?xml version="1.0" encoding="utf-8"?>
<!-- Made from the built classes: each activity, service, receiver and provider that the build compiles. -->
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.book.fiction" android:versionCode="1" android:versionName="1.0">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/>
    <uses-permission android:name="android.permission.INTERNET"/>
    <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
    <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"/>
    <uses-permission android:name="android.permission.RECEIVE_BOOT_COMPLETED"/>
    <uses-permission android:name="android.permission.POST_NOTIFICATIONS"/>
    <uses-permission android:name="android.permission.FOREGROUND_SERVICE"/>
    <uses-permission android:name="android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK"/>
    <uses-permission android:name="android.permission.FOREGROUND_SERVICE_DATA_SYNC"/>
    <uses-permission android:name="android.permission.CAMERA"/>
    <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
    <application{app_attr} android:label="@string/app_name"
        android:icon="@mipmap/app_icon" android:theme="@style/AppTheme" android:usesCleartextTraffic="true">
        <meta-data android:name="TCAD_ID" android:value="comic"/>
        <meta-data android:name="PACKAGE_NAME" android:value="com.book.fiction"/>
        <meta-data android:name="com.facebook.sdk.ApplicationId" android:value="@string/facebook_app_id"/>
        <meta-data android:name="com.google.android.gms.version" android:value="@integer/google_play_services_version"/>
        <provider android:name="androidx.core.content.FileProvider" android:authorities="com.book.fiction.fileprovider"
            android:exported="false" android:grantUriPermissions="true">
            <meta-data android:name="android.support.FILE_PROVIDER_PATHS" android:resource="@xml/account_file_paths"/>
        </provider>
        <activity android:name="com.facebook.FacebookActivity" android:exported="false"
            android:configChanges="keyboard|keyboardHidden|screenLayout|screenSize|orientation"
            android:theme="@style/com_facebook_activity_theme"/>
        <activity android:name="com.google.android.gms.auth.api.signin.internal.SignInHubActivity" android:exported="false"
            android:excludeFromRecents="true" android:theme="@android:style/Theme.Translucent.NoTitleBar"/>
        <provider android:name="com.facebook.internal.FacebookInitProvider"
            android:authorities="com.book.fiction.FacebookInitProvider" android:exported="false"/>
{body}
    </application>
</manifest>''')
