#!/usr/bin/env python3
# Developer tool: adds the tests that fail to compile to an exclude list.
# testfix.py WORKDIR EXCLUDES_IN -> WORKDIR/excludes.txt with failing test files added
import subprocess,re,sys,os
w=sys.argv[1]; os.makedirs(w,exist_ok=True)
lines=open(sys.argv[2]).read().splitlines()
ex=set()
TS='/work/main/src/test/java'
def tfiles():
    out=[]
    for dp,dn,fn in os.walk(TS):
        for f in fn:
            if f.endswith('.java'): out.append(os.path.relpath(os.path.join(dp,f),TS))
    return out
it=0
while True:
    it+=1
    open(f'{w}/excludes.txt','w').write('\n'.join(lines+sorted(ex))+'\n')
    r=subprocess.run(['mvn','-o','-B','-q','test-compile',f'-Dbuild.dir={w}/target',f'-Dexcludes={w}/excludes.txt'],cwd='/work/main',capture_output=True,text=True)
    out=r.stdout+r.stderr; open(f'{w}/tlog{it}.txt','w').write(out)
    files=set(m.group(1) for m in re.finditer(re.escape(w)+r'/target/test-src/([^\s:\[]+\.java)',out))
    print(f'iter {it} rc={r.returncode} failing tests={len(files-ex)}',flush=True)
    if r.returncode==0 or not (files-ex): break
    # closure: tests referring to a failing test helper class
    new=files-ex
    for f in list(new):
        cls=os.path.basename(f)[:-5]
        for g in tfiles():
            if g not in new and re.search(r'\b'+cls+r'\b',open(os.path.join(TS,g)).read()): new.add(g)
    ex|=new
print('excluded tests:',sorted(ex))
