# Developer tool: lists the built activities, services, receivers and providers: components.py CLASSES_DIR SRC_DIR
import subprocess,sys,os,re
cls_dir=sys.argv[1]; srcroot=sys.argv[2]
cp=cls_dir+':'+open(os.path.join(os.path.dirname(cls_dir),'classpath.txt')).read().strip()
# app classes: from sources in target/src and stubs
names=[]
for root in [srcroot,os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))),'stubs')]:
    for dp,dn,fn in os.walk(root):
        for f in fn:
            if f.endswith(('.java','.kt')):
                rel=os.path.relpath(os.path.join(dp,f),root)
                n=rel.rsplit('.',1)[0].replace('/','.')
                if os.path.exists(os.path.join(cls_dir,n.replace('.','/')+'.class')): names.append(n)
sup={}
def javap(ns):
    out=subprocess.run(['javap','-cp',cp]+ns,capture_output=True,text=True).stdout
    for m in re.finditer(r'^(?:public |protected |private |abstract |final |static )*(?:class|interface) ([\w.$]+)(?:<[^{]*?>)?(?: extends ([\w.$]+))?',out,re.M):
        sup[m.group(1)]=m.group(2)
for i in range(0,len(names),200): javap(names[i:i+200])
kinds={'android.app.Activity':'activity','android.app.Service':'service','android.content.BroadcastReceiver':'receiver','android.content.ContentProvider':'provider','android.app.Application':'application'}
res={}
def kind(n,depth=0):
    if n in kinds: return kinds[n]
    if n is None or depth>30: return None
    if n not in sup: javap([n])
    return kind(sup.get(n),depth+1)
for n in names:
    k=kind(n)
    if k:
        out=subprocess.run(['javap','-cp',cp,n],capture_output=True,text=True).stdout
        abstract=' abstract class ' in out.split('\n',2)[1] if '\n' in out else False
        if not abstract: print(k,n)
