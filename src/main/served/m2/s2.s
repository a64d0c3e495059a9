3/s2.m,/t.i,true,2
08,11
<boss,r,4,6
8b4,1
I
