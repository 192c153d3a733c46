[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/streams/missing
Title1=Gone
File2=http://127.0.0.1:8765/streams/main
Title2=Stub Radio
Version=2
