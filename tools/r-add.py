#!/usr/bin/env python3
"""Adds names to one class of src/main/java/com/valtanex/app/R.java with free ids (in the
alphabetical gap where one is free). Usage: tools/r-add.py layout dialog_x item_y"""
import re,sys
p='src/main/java/com/valtanex/app/R.java'; s=open(p).read()
cls=sys.argv[1]; new=sys.argv[2:]
m=re.search(r'(public static final class %s \{.*?\n)(    \})'%cls, s, re.S)
blk=m.group(1)
lines=re.findall(r'        public static int \w+ = \d+;\n(?:\n)?', blk)
entries=[(n,int(v)) for n,v in re.findall(r'public static int (\w+) = (\d+);', blk)]
sep = '\n' if lines[0].endswith(';\n\n') else ''
used={v for _,v in entries}
for n in new:
    if n in dict(entries): continue
    prev=max([v for k,v in entries if k<n], default=min(used)-1)
    nxt=min([v for k,v in entries if k>n], default=prev+100)
    cand=[i for i in range(prev+1,nxt) if i not in used] or [i for i in range(max(used)+1, max(used)+200) if i not in used]
    v=cand[0]; used.add(v); entries.append((n,v)); print(cls, n, hex(v))
entries.sort()
first=blk.index(lines[0]); last=blk.rindex(lines[-1])+len(lines[-1])
body=''.join(f"        public static int {n} = {v};\n"+sep for n,v in entries)
if sep: body=body[:-1] if not lines[-1].endswith('\n\n') else body
s=s[:m.start(1)]+blk[:first]+body+blk[last:]+s[m.end(1):]
open(p,'w').write(s)
