#!/usr/bin/env python3
# Developer tool: compiles everything, leaves out the files that fail and those that depend on them, until the build is green.
# fixpoint with dependency closure: fixpoint2.py WORKDIR BASE_EXCLUDES [seed]
import subprocess, re, sys, os
w=sys.argv[1]; os.makedirs(w,exist_ok=True)
base=open(sys.argv[2]).read().splitlines()
ex=set(open(sys.argv[3]).read().split()) if len(sys.argv)>3 else set()
SRC='/work/main/src/main/java'
def allfiles():
    out=[]
    for dp,dn,fn in os.walk(SRC):
        for f in fn:
            if f.endswith(('.java','.kt')): out.append(os.path.relpath(os.path.join(dp,f),SRC))
    return out
def pkg_of(text):
    m=re.search(r'^\s*package\s+([\w.]+)',text,re.M); return m.group(1) if m else ''
def closure(newfiles, current_ex):
    files=allfiles(); texts={}
    for f in files:
        try: texts[f]=open(os.path.join(SRC,f),encoding='utf-8',errors='replace').read()
        except: texts[f]=''
    todo=list(newfiles); added=set(newfiles)
    while todo:
        f=todo.pop(); t=texts.get(f,'')
        cls=os.path.basename(f).rsplit('.',1)[0]
        if '.' in cls: continue  # A.2.java style
        pk=pkg_of(t); fq=(pk+'.'+cls) if pk else cls
        rx=re.compile(r'\b'+re.escape(cls)+r'\b')
        for g in files:
            if g in current_ex or g in added: continue
            tg=texts[g]
            if not rx.search(tg): continue
            if pkg_of(tg)==pk or fq in tg or re.search(r'import\s+'+re.escape(pk)+r'\.\*',tg):
                added.add(g); todo.append(g)
    return added
it=0
while True:
    it+=1
    open(f'{w}/excludes.txt','w').write('\n'.join(base+sorted(ex))+'\n')
    r=subprocess.run(['mvn','-o','-B','-q','compile',f'-Dbuild.dir={w}/target',f'-Dexcludes={w}/excludes.txt'],cwd='/work/main',capture_output=True,text=True)
    out=r.stdout+r.stderr
    open(f'{w}/log{it}.txt','w').write(out)
    files=set()
    for m in re.finditer(r'(?:ERROR|e:)[^\n]*?'+re.escape(w)+r'/target/src/([^\s:\[]+\.(?:java|kt))',out): files.add(m.group(1))
    for m in re.finditer(r'(?:^|\s)(?:'+re.escape(w)+r'/)?target/src/([^\s:\[]+\.kt):\d+:\d+: error',out,re.M): files.add(m.group(1))
    for m in re.finditer(r'class ([\w.]+), unresolved supertypes',out):
        jf=m.group(1).replace('.','/')+'.java'
        if os.path.exists(f'{w}/target/src/{jf}'): files.add(jf)
    new=files-ex
    print(f'iter {it}: rc={r.returncode} error files={len(new)}',flush=True)
    if r.returncode==0: break
    if not new:
        print(out[-3000:]); break
    cl=closure(new, ex)
    print(f'   with closure: {len(cl)}',flush=True)
    ex|=cl
print('excluded',len(ex))
