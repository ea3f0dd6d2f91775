# Developer tool: writes build/excludes.txt in blocks by part from a list of failing files.
import sys,re
files=sorted(l.strip() for l in open(sys.argv[1]) if l.strip() and not l.startswith('#') and ('/' in l or l.strip().endswith(('.java','.kt'))))
rules=[
 (8,'the video player (PlayerActivity and its support)',r'apps/player/|app/media/|app/video/|bravovio/player/|bravovio/script/|app/player/'),
 (9,'the novel reader and audio book',r'apps/book/|AudioBook|comic/audio/|logics/book/|comic/book/|Music'),
 (10,'downloads',r'[Dd]ownload'),
 (11,'bookcase, favourites, history and sync',r'[Bb]ook[Cc]ase|[Ff]avorite|[Hh]istory|comic/db/|[Ff]older|Sync|ComicService|Refresh'),
 (12,'search, categories and rankings',r'[Ss]earch|[Cc]ategory|[Rr]ank|app/cartoon/|^category/'),
 (13,'account, login, profile and messages',r'Login|Register|Person|Password|Email|Message|[Aa]ccount|thirdparty|UserSession|Passport|profile'),
 (14,'wallet, recharge, rewards and points',r'billing|[Ww]allet|Record|[Rr]eward|points|/pay|Pay'),
 (15,'community screens and the web view',r'community|kankan|com/zhy/|^d/|com/rd/|webview|WebView|forum|live'),
 (16,'ads, analytics, push and HamiPass',r'bravovio/ad/|^analytics/|[Pp]ush|hamipass|anythink|receiver|FireBase|page/|tcclick'),
 (6,'the detail screen and comments',r'[Dd]etail|[Cc]omment'),
 (7,'the comic reader and episode purchase',r'Read|[Bb]uy|[Pp]urchase|/read/|Episode|app/cache/'),
 (5,'the start path: ComicApps, Welcome, Home, the dock and links',r'ComicApps|Welcome|Guide|[Hh]ome|MainDock|newhome|app/uri/|melsano|Action|UrlHandler|FloatButton|TitleBar|ComicBase|NewUser'),
 (4,'HttpApi, PassportApi and the backend',r'logics/api/'),
 (3,'shared classes: HTTP layer, task runner, helpers, config, models',r'bravovio/web/|bravovio/util/|app/config/|app/util/|app/context|/models/|app/base/|app/ui/|app/selection/'),
]
blocks={}
for f in files:
    for n,t,rx in rules:
        if re.search(rx,f): blocks.setdefault((n,t),[]).append(f); break
    else: blocks.setdefault((17,'the rest of the first commit'),[]).append(f)
out=['# Files of src/main/java left out of the build (Ant patterns, relative to src/main/java).',
     '# Each block names the part its files belong to; README.md says why each stays out.']
for (n,t) in sorted(blocks):
    out.append(''); out.append(f'# {t}')
    out+=blocks[(n,t)]
open(sys.argv[2],'w').write('\n'.join(out)+'\n')
print({k:len(v) for k,v in sorted(blocks.items())})
