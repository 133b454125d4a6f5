/*
 * Turns a resource into Object3D instances: a stream whose first byte is 137 or 255 goes whole to
 * the platform image decoder, and one starting with 171 is read as sections, each stored raw or
 * inflated with java.util.zip into a byte buffer that is then walked record by record. All parsing
 * state is static and shared by every call: the current buffer and cursor, plus a growable table
 * of loaded objects with a parallel referenced flag. Each record gets the next ID in order of
 * registration, and readObj turns a stored ID back into an earlier object while marking it
 * referenced. The objects that no later record referenced are returned as roots.
 */
package altaria.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

import x.X;

public class Loader
{
	static final boolean TRACE=false;

	/**
	 * Bytes of the section being parsed; every no-argument read helper consumes it from the cursor
	 * m_bi.
	 */
	static byte [] m_ba;
	static int m_bi;

	/**
	 * Loaded objects indexed by ID; slot 0 is never filled, so a stored ID of 0 reads as null.
	 */
	static Object3D [] m_objects;
	/**
	 * Same indices as m_objects; a slot becomes true once a later record names that ID through
	 * readObj.
	 */
	static boolean [] m_oref;
	/**
	 * Starting capacity of both tables; objectsAdd doubles them when full.
	 */
	static final int OMAX=200;
	/**
	 * Next ID to assign; load starts it at 1.
	 */
	static int m_oi;

	private static void objectsAdd(Object3D o0) {
		// Grows both arrays together so the flags keep the object indices: after 199 additions
		// m_oi is 200, so the next addition grows both from 200 slots to 400.
		if (m_oi==m_objects.length) { m_objects=Arrays.copyOf(m_objects, m_oi*2); m_oref=Arrays.copyOf(m_oref, m_oi*2); }
		m_objects[m_oi++]=o0;
	}
	private static Object3D getObject(int id)
	{
		// ID 0 means no object and is not marked.
		if (id==0) return null;
		// Marking keeps this object out of the roots that load returns.
		m_oref[id]=true;
		return m_objects[id];
	}

	/**
	 * Returns null if the resource can't be opened or its first byte is unknown; any exception
	 * while parsing surfaces as an IOException, and the finally block closes the stream on every
	 * path.
	 */
	public static Object3D [] load(String url) throws IOException
	{
		Object3D [] out=null;
		InputStream in=null;
		try{
			in = X.m_sys.xResOpen(url);
			if (in==null) return null;

			int b0=in.read();

			if (b0==137 || b0==255) {
				return loadImage(in, b0);
			}
			else if (b0==171)
			{
				// Tables are rebuilt for each load, so IDs restart at 1 and never refer to objects
				// from an earlier call.
				m_objects=new Object3D[OMAX];
				m_oref=new boolean[OMAX];
				m_oi=1;  // 0 is used for NULL objects...
				// Reads the 11 header bytes after the first one, so the next byte read is the
				// first section's compression flag.
				for (int i=1; i<12; i++) in.read();
				int headerByte=0;
				// The section loop ends when the stream returns -1.
				while ((headerByte=in.read())!=-1)
				{
					// Stream lengths are little-endian, read byte by byte by readInt(in).
					int totalSectionLength=readInt(in);
					int uncompressedLength=readInt(in);
					byte [] bytes=new byte[uncompressedLength];
					m_ba=bytes;
					// Points the read helpers at this section's buffer.
					m_bi=0;

					if (headerByte == 0) {
						X.xReadFully(in, bytes, 0, uncompressedLength);
					}
					else if (headerByte == 1) {
						// The section length includes the 1-byte flag, both 4-byte lengths and the
						// 4-byte checksum, 13 bytes in all; the rest is compressed payload.
						int compressedLength=totalSectionLength-13;
						byte [] compressedData = new byte [compressedLength];
						X.xReadFully(in, compressedData, 0, compressedData.length);
						Inflater decompresser = new Inflater();
						decompresser.setInput(compressedData, 0, compressedData.length);

						int resultLength=decompresser.inflate(bytes);
						decompresser.end();
						// The inflated size must equal the declared uncompressed length exactly.
						if (resultLength!=bytes.length) throw new IOException("Unable to decompress data.");
					}
					else {
						throw new IOException("Unknown compression scheme.");
					}
					// Consumed only to reach the next section; it is not compared.
					readInt(in); // checksum
					for (m_bi=0; m_bi<uncompressedLength;)
					{
						int type=readByte();
						int len=readInt();
						// The record's end is fixed from its declared length before parsing, and
						// the cursor is set there afterwards, so a case that reads less, or an
						// unknown type, still leaves the cursor on the next record.
						int end=m_bi+len;
						switch (type)
						{
							// Unknown types still take an ID with a null slot, so the IDs of later
							// records stay aligned.
							default:
								objectsAdd(null);
								break;
							// Takes an ID without storing anything; in a fresh table that slot
							// stays null and is never returned.
							case 0:
								m_oi++;
								break;
							case 1: /* ANIMATION_CONTROLLER */
							{
								AnimationController o=new AnimationController();
								// Object fields are read before registration, so tracks named here
								// must already have lower IDs.
								loadObject3D(o);
								objectsAdd(o);
								o.m_speed=readFloat();
								o.m_weight=readFloat();
								o.m_activeIntervalStart=readInt();
								o.m_activeIntervalEnd=readInt();
								o.m_referenceSequenceTime=readFloat();
								o.m_referenceWorldTime=readInt();
								break;
							}
							case 2: /* ANIMATION_TRACK */
							{
								AnimationTrack o=new AnimationTrack();
								loadObject3D(o);
								objectsAdd(o);
								o.m_keyframe=(KeyframeSequence) readObj();
								o.m_controller=(AnimationController) readObj();
								o.m_propertyId=readInt();
								break;
							}
							case 9: /* GROUP */
							{
								Group o=new Group();
								loadGroup(o);
								objectsAdd(o);
								break;
							}
							case 10: /* IMAGE2D */
							{
								Image2D o=new Image2D();
								loadObject3D(o);
								int format=readByte();
								boolean mutable=readBoolean();
								int w=readInt();
								int h=readInt();
								// A mutable image is created blank at w by h; otherwise palette
								// and pixel bytes follow, both length-prefixed.
								if (mutable) {
									o.create(format, w, h);
								}
								else {
									int palLen=readInt();
									byte [] palette=null;
									if (palLen>0) {
										palette=new byte[palLen];
										readFully(palette);
									}
									byte [] img=new byte[readInt()];
									readFully(img);
									// paletted images are skipped
									if (palette==null) {
										o.create(format, w, h, img);
									}
								}
								objectsAdd(o);
								break;
							}
							case 19: /* KEYFRAMESEQUENCE */
								// loadKeyframe registers the sequence itself.
								loadKeyframe();
								break;
							case 14: /* MESH */
							{
								Mesh o=new Mesh();
								loadMesh(o);
								objectsAdd(o);
								break;
							}
							case 16: /* SKINNED_MESH */
							{
								SkinnedMesh o=new SkinnedMesh();
								loadMesh(o);
								objectsAdd(o);
								Group g=(Group) readObj();
								o.m_skeleton=g;
								// Renders the skeleton group once, starting from its own composite
								// transform with alpha 1, before skeletonize is called on it.
								g.render(g.cat(null), 1f);
								g.skeletonize();

								int numTransformRefs=readInt();
								// Each entry names a bone node, a starting vertex, a vertex count
								// and a weight, and addTransform receives them in the order node,
								// weight, first vertex, count.
								for (int i=0; i<numTransformRefs; i++) {
									Node node=(Node) readObj();
									int firstVertex=readInt();
									int numVertices=readInt();
									int weight=readInt();
									o.addTransform(node, weight, firstVertex, numVertices);
								}
								break;
							}
							case 17: /* TEXTURE2D */
							{
								Texture2D o=new Texture2D();
								loadTransformable(o);
								o.setImage((Image2D) readObj());
								o.setBlendColor(readRGB());
								o.setBlending(readByte());
								o.setWrapping(readByte(), readByte()); // U, V
								o.setFiltering(readByte(), readByte()); // level, filter
								objectsAdd(o); 
								break;
							}
							case 21: /* VERTEX_BUFFER */
							{
								VertexBuffer o=new VertexBuffer();
								loadObject3D(o);
								o.setDefaultColor(readInt());
								{
									VertexArray positions=(VertexArray) readObj();
									// Three bias floats come before the scale float; setPositions
									// receives scale first, then the bias array.
									float [] scb={readFloat(), readFloat(), readFloat()};
									float scale=readFloat();
									o.setPositions(positions, scale, scb);
								}
								o.setNormals((VertexArray) readObj());
								o.setColors((VertexArray) readObj());
								int tc=readInt();
								for (int i=0; i<tc; i++) {
									// The texture unit is the entry's position in the list.
									int unit=i;
									VertexArray texCoords=(VertexArray) readObj();
									float [] scb={readFloat(), readFloat(), readFloat()};
									float scale=readFloat();
									o.setTexCoords(unit, texCoords, scale, scb);
								}
								objectsAdd(o);
								break;
							}
							case 6: { /* COMPOSITING_MODE */
								CompositingMode o=new CompositingMode();
								loadObject3D(o);
								o.setDepthTestEnable(readBoolean()); 
								o.setDepthWriteEnable(readBoolean());
								o.setColorWriteEnable(readBoolean()); 
								o.setAlphaWriteEnable(readBoolean());
								o.setBlending(readByte()); 
								// Maps the byte range 0..255 onto 0..1; for example 128 gives
								// about 0.502.
								o.setAlphaThreshold(readByte()/255f);
								o.setDepthOffsetFactor(readFloat());
								o.setDepthOffsetUnits(readFloat());
								objectsAdd(o);
								break;
							}
							case 4: { /* BACKGROUND */
								Background o=new Background();
								loadObject3D(o);
								o.setColor(readInt());
								o.setImage((Image2D) readObj());
								o.setImageMode(readByte(), readByte());
								o.setCrop(readInt(), readInt(), readInt(), readInt());
								o.setDepthClearEnable(readBoolean());
								o.setColorClearEnable(readBoolean());
								objectsAdd(o);
								break;
							}
							case 12: { /* LIGHT */
								Light o=new Light();
								loadNode(o);
								o.setAttenuation(readFloat(), readFloat(), readFloat());
								o.setColor(readRGB());
								o.setMode(readByte());
								o.setIntensity(readFloat());
								o.setSpotAngle(readFloat());
								o.setSpotExponent(readFloat());
								objectsAdd(o);
								break;
							}
							case 8: { /* POLYGON_MODE */
								PolygonMode o=new PolygonMode();
								loadObject3D(o);
								o.setCulling(readByte());
								o.setShading(readByte());
								o.setWinding(readByte());
								o.setTwoSidedLightingEnable(readBoolean());
								o.setLocalCameraLightingEnable(readBoolean());
								o.setPerspectiveCorrectionEnable(readBoolean());
								objectsAdd(o);
								break;
							}
							case 5: { /* CAMERA */
								Camera o=new Camera();
								loadNode(o);
								int cameraType=readByte();
								// Type 48 carries a 4x4 matrix; any other type carries fov,
								// aspect, near and far, and only types other than 49 apply them as
								// a perspective.
								if (cameraType==48) {
									// generic projection matrix is read but not applied
									new Transform().set(readMatrix());
								}
								else {
									float fov=readFloat();
									float aspect=readFloat();
									float near=readFloat();
									float far=readFloat();
									if (cameraType!=49) o.setPerspective(fov, aspect, near, far);
								}
								objectsAdd(o);
								break;
							}
							case 20: { /* VERTEX_ARRAY */
								VertexArray o=new VertexArray();
								loadObject3D(o);
								int byteDepth=readByte();
								int sizex=readByte();
								int encode=readByte();
								int nVertices=readShort();
								o.create(nVertices, sizex, byteDepth);
								if (byteDepth==1)
								{
									byte [] delta=new byte[sizex*nVertices];
									byte pos=0;
									// With encode 0 values are stored as-is; otherwise each byte
									// is a delta added to a running byte total that wraps, e.g. 5,
									// 3, 254 gives 5, 8, 6.
									if (encode==0) {
										readFully(delta);
									}
									else {
										for (int i=0; i<delta.length; i++) {
											pos+=readByte();
											delta[i]=pos;
										}
									}
									o.set(0, nVertices, delta);
								}
								else {
									short [] delta=new short[sizex*nVertices];
									short pos=0;
									if (encode==0) {
										for (int i=0; i<delta.length; i++) {
											delta[i]=(short) readShort();
										}
									}
									else {
										for (int i=0; i<delta.length; i++) {
											// Same running delta as the byte case, wrapping at 16
											// bits.
											pos+=(short) readShort();
											delta[i]=pos;
										}
									}
									o.set(0, nVertices, delta);
								}
								objectsAdd(o);
								break;
							}
							case 3: { /* APPEARANCE */
								Appearance o=new Appearance();
								loadObject3D(o);
								o.setLayer(readByte());
								o.setCompositingMode((CompositingMode) readObj());
								o.setFog((Fog) readObj());
								o.setPolygonMode((PolygonMode) readObj());
								o.setMaterial((Material) readObj());
								int nTextures=readInt();
								for (int i=0; i<nTextures; i++) {
									o.setTexture(i, (Texture2D) readObj());
								}
								objectsAdd(o);
								break;
							}
							case 11: { /* TRIANGLE_STRIP_ARRAY */
								TriangleStripArray o=new TriangleStripArray();
								loadObject3D(o);
								int mode=readByte();
								int start=0;
								int [] stripLen=null;
								// Modes 0, 1 and 2 give an explicit start index as int, byte or
								// short; 128, 129 and 130 give strip lengths at those widths; any
								// other mode leaves start 0 and no lengths.
								if (mode==0) {
									start=readInt();
								}
								else if (mode==1) {
									start=readByte();
								}
								else if (mode==2) {
									start=readShort();
								}
								if (mode==128) {
									stripLen=new int[readInt()];
									for (int i=0; i<stripLen.length; i++) stripLen[i]=readInt();
								}
								else if (mode==129) {
									stripLen=new int[readInt()];
									for (int i=0; i<stripLen.length; i++) stripLen[i]=readByte();
								}
								else if (mode==130) {
									stripLen=new int[readInt()];
									for (int i=0; i<stripLen.length; i++) stripLen[i]=readShort();
								}
								// The face index list follows as a count and that many ints.
								int fcLen=readInt();
								int [] faces=new int[fcLen];
								for (int i=0; i<fcLen; i++) faces[i]=readInt();
								// The start index is passed only when there are no strip lengths;
								// it is cast to short either way.
								if (stripLen==null) {
									o.create((short) start, null, faces);
								}
								else {
									o.create((short) 0, stripLen, faces);
								}
								objectsAdd(o);
								break;
							}
							case 22: { /* VERSION_2_0_World */
								World o=new World();
								// The world takes its ID before its group fields are read.
								objectsAdd(o);
								loadGroup(o);
								o.setActiveCamera((Camera) readObj());
								o.setBackground((Background) readObj());
								break;
							}
						}
						m_bi=end;
					}
				}
				// Objects with no slot or with a reference flag are left out; the remaining IDs
				// become the result.
				m_ba=null;
				// root objects are those not referenced by any other object
				int oLen=0;
				for (int i=1; i<m_oi; i++) {
					if (m_objects[i]!=null && !m_oref[i]) oLen++;
				}
				Object3D [] oar= new Object3D[oLen];
				int k=0;
				// Fills in descending ID order, so roots with IDs 3 and 7 come back as the object
				// with ID 7 first, then the one with ID 3.
				for (int i=m_oi-1; i!=0; i--) {
					if (m_objects[i]!=null && !m_oref[i]) oar[k++]=m_objects[i];
				}
				m_objects=null;
				out=oar;
			}
			else {
				return null;
			}}
		catch (Exception e) {
			// Non-IO exceptions such as a bad cast or an index past the buffer are wrapped, so
			// callers only handle IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		finally {
			if (in!=null) in.close();
		}
		return out;
	}
	
	/**
	 * Node fields come first, then a child count and that many child IDs; null children are
	 * skipped.
	 */
	private static void loadGroup(Group o) {
		loadNode(o);
		int n=readInt();
		for (int i=0; i<n; i++) {
			Object3D child=readObj();
			if (child!=null) o.addChild((Node) child);
		}
	}
	
	/**
	 * Puts the byte already consumed back in front of what the stream reports as available, lets
	 * the platform decode it into a new Image2D, and returns it as the only element.
	 */
	public static Object3D [] loadImage(InputStream in, int b0) throws IOException {
		
		int available=in.available();
		byte [] data=new byte[1+available];
		data[0]=(byte) b0;
		X.xReadFully(in, data, 1, available);
		Object3D [] arr=new Object3D[1];
		
		Image2D o=new Image2D();
		X.m_sys.xImageDecode(o, data);
		arr[0]=o;
		
		return arr;
	}

	/**
	 * The sequence is registered right after its object fields, before its own data is read.
	 */
	private static void loadKeyframe() {
		
		KeyframeSequence o=new KeyframeSequence();
		loadObject3D(o);
		objectsAdd(o);
		o.m_interpolation=readByte();
		o.m_repeatMode=readByte();
		// Encoding 0 stores plain floats; 1 stores unsigned bytes, and any other value stores
		// 16-bit values.
		int encode=readByte();
		o.m_duration=readInt();
		o.m_validRangeFirst=readInt();
		o.m_validRangeLast=readInt();
		int nComponents=o.m_componentCount=readInt();
		int nFrames=o.m_keyframeCount=readInt(); 
		// each keyframe: time followed by its components
		float [] v=new float[nFrames*(nComponents+1)];
		o.m_v=v;
		int k=0;
		float [] bias=new float[nComponents], scale=new float[nComponents];
		// byte or short values span bias to bias+scale
		if (encode!=0) {
			for (int j=0; j<nComponents; j++) bias[j]=readFloat();
			// Dividing the scale by the top code lets the largest code reach bias plus scale: with
			// bias 0 and scale 2, byte 255 gives 2.0 and byte 51 gives 0.4.
			for (int j=0; j<nComponents; j++) scale[j]=readFloat()/(encode==1 ? 255 : 65535);
		}
		for (int i=0; i<nFrames; i++) {
			// The keyframe time is stored as a float in the same array.
			v[k++]=readInt();
			for (int j=0; j<nComponents; j++) {
				// The 0xffff mask turns readShort's sign-extended result back into 0..65535.
				v[k++]=encode==0 ? readFloat() : bias[j]+scale[j]*(encode==1 ? readByte() : readShort()&0xffff);
			}
		}
	}

	/**
	 * Reads node fields, a vertex buffer, then pairs of index buffer and appearance, and passes
	 * all of them to create.
	 */
	private static void loadMesh(Mesh o) {
		loadNode(o);
		
		VertexBuffer vb=(VertexBuffer) readObj();
		int nIndexBuffers=readInt();
		IndexBuffer [] indices=new IndexBuffer[nIndexBuffers];
		Appearance [] ap=new Appearance[nIndexBuffers];
		for (int i=0; i<nIndexBuffers; i++) {
			indices[i]=(IndexBuffer) readObj();
			ap[i]=(Appearance) readObj();
		}
		o.create(vb, indices, ap);
		
	}


	private static void loadNode(Node o) {
		loadTransformable(o);
		
		o.setRenderingEnable(readBoolean());
		o.setPickingEnable(readBoolean());
		// Alpha factor comes as a byte scaled into 0..1.
		o.setAlphaFactor(readByte()/255f);
		int scope=readInt();
		o.setScope(scope);
		// When flagged, two bytes and two ints follow; they are read and discarded.
		if (readBoolean()) {
			readByte();
			readByte();
			readInt();
			readInt();
		}
		
	}


	/**
	 * Reads the user ID and animation track references; user parameters are read only to advance
	 * the cursor.
	 */
	private static void loadObject3D(Object3D o) {
		o.setUserID(readInt());
		int nAnimationTracks=readInt();
		for (int i=0; i<nAnimationTracks; i++)
		{
			o.addAnimationTrack((AnimationTrack) readObj());
		}
		int userParameterCount=readInt();
		for (int i=0; i<userParameterCount; i++)
		{
			readInt(); // userParameterID
			int userParameterLen=readInt();
			byte [] userParameterData=new byte[userParameterLen];
			readFully(userParameterData);
		}		
	}


	private static void loadTransformable(Transformable o) {
		loadObject3D(o);
		boolean hasComponentTransform=readBoolean();
		if (hasComponentTransform) {
			float tx=readFloat(), ty=readFloat(), tz=readFloat();
			// Zero translation, unit scale and a zero rotation angle are the default values, so
			// they are not set.
			if (tx!=0 || ty!=0 || tz!=0) o.setTranslation(tx, ty, tz);
			float sx=readFloat(), sy=readFloat(), sz=readFloat();
			if (sx!=1 || sy!=1 || sz!=1) o.setScale(sx, sy, sz);
			float a=readFloat(); 
			float ax=readFloat(), ay=readFloat(), az=readFloat();
			if (a!=0) o.setOrientation(a, ax, ay, az);
		}
		boolean hasGeneralTransform=readBoolean();
		if (hasGeneralTransform) {
			Transform t=new Transform();
			t.set(readMatrix());
			// A general matrix is stored directly into m_tr, separate from the component values.
			o.m_tr=t;
		}
	}
	
	private static boolean readBoolean() { return readByte()==1; }
	/**
	 * Java evaluates the three reads left to right, so bytes 0x12, 0x34, 0x56 give 0x123456.
	 */
	private static int readRGB() { return readByte()<<16|readByte()<<8|readByte(); }
	/**
	 * The 255 mask makes each byte unsigned, 0..255.
	 */
	private static int readByte() { return m_ba[m_bi++]&255; }
	private static float readFloat() { return Float.intBitsToFloat(readInt()); }
	private static void readFully(byte [] bytes) {
		System.arraycopy(m_ba, m_bi, bytes, 0, bytes.length);
		m_bi+=bytes.length;
	}
	private static int readInt(InputStream in) throws IOException
	{
		return in.read()|in.read()<<8|in.read()<<16|in.read()<<24;
		
	}
	/**
	 * Little-endian: bytes 01 02 00 00 give 0x0201, which is 513.
	 */
	static final int readInt()
	{
		byte [] b=m_ba;
		final int i=m_bi;
		int i0=i + 1;
		int i1=i0 + 1;
		int i2=i1 + 1;
		int b0=b[i]   &255;
		int b1=b[i0]  &255;
		int b2=b[i1]  &255;
		int b3=b[i2]  &255;
		m_bi=i2 + 1;
		return b3 << 24 | b2 << 16 | b1 << 8 | b0;
	}

	private static float[] readMatrix() {
		float [] m=new float[16];
		for (int i=0; i<16; i++) m[i]=readFloat();
		return m;
	}
	private static Object3D readObj() { return getObject(readInt()); }
	/**
	 * The low byte is unsigned but the high byte keeps its sign, so bytes FF FF give -1 and bytes
	 * 00 01 give 256.
	 */
	private static int readShort() {
		return (m_ba[m_bi++]&255)|m_ba[m_bi++]<<8;}
	
}
